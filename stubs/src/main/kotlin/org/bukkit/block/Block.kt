// Stands in for the server's API (org.bukkit.block): only what the plug-in calls.
package org.bukkit.block

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World

class Block(val world: World, val x: Int, val y: Int, val z: Int) {
    var type = Material.AIR

    /** A new Location on this block's coordinates at each call. */
    val location: Location get() = Location(world, x.toDouble(), y.toDouble(), z.toDouble())
}
