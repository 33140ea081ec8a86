// Stands in for the server's API (org.bukkit.inventory): only what the plug-in calls.
package org.bukkit.inventory

import org.bukkit.Location
import org.bukkit.block.Block
import org.bukkit.event.inventory.InventoryType

open class Inventory(val type: InventoryType, val location: Location?, val holder: Any?) {
    /** A single block's own inventory. */
    constructor(type: InventoryType, block: Block) : this(type, block.location, BlockInventoryHolder(block))
}

class BlockInventoryHolder(val block: Block)

/** Two chests' inventories as one: it sits at their midpoint and, as on the server, no single block holds it. */
class DoubleChestInventory(val leftSide: Inventory, val rightSide: Inventory) : Inventory(
    leftSide.type,
    leftSide.location!!.let { left -> rightSide.location!!.let { right ->
        Location(left.world, (left.x + right.x) / 2, (left.y + right.y) / 2, (left.z + right.z) / 2)
    } },
    null,
)
