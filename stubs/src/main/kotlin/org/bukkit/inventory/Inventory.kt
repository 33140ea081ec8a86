// Stands in for the server's API (org.bukkit.inventory): only what the plug-in calls.
package org.bukkit.inventory

import org.bukkit.Location
import org.bukkit.block.Block
import org.bukkit.event.inventory.InventoryType

/**
 * Double chest holder: null here, DoubleChest in Bukkit.
 */
open class Inventory(val type: InventoryType, val location: Location?, val holder: Any?) {
    /** A single block's own inventory. */
    constructor(type: InventoryType, block: Block) : this(type, block.location, BlockInventoryHolder(block))
}

class BlockInventoryHolder(val block: Block)

/** Two chests' inventories as one: it sits at their midpoint and, as on the server, no single block holds it. */
class DoubleChestInventory(val leftSide: Inventory, val rightSide: Inventory) :
    Inventory(leftSide.type, midpoint(leftSide.location!!, rightSide.location!!), null)

private fun midpoint(a: Location, b: Location) = Location(a.world, (a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2)
