// Stands in for the server's API (org.bukkit.event.entity): only what the plug-in calls.
package org.bukkit.event.entity

import org.bukkit.block.Block
import org.bukkit.event.Event

class EntityExplodeEvent(private val blocks: MutableList<Block>) : Event() {
    fun blockList() = blocks
}
