// Stands in for the server's API (org.bukkit.event.block): only what the plug-in calls.
package org.bukkit.event.block

import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Event

class BlockBreakEvent(val block: Block, val player: Player) : Event()

class BlockPlaceEvent(val block: Block, val player: Player) : Event()

class BlockExplodeEvent(private val blocks: MutableList<Block>) : Event() {
    fun blockList() = blocks
}
