// Stands in for the server's API (org.bukkit): only what the plug-in calls, and the host's part that loads it.
package org.bukkit

import org.bukkit.block.Block
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import kotlin.math.floor

object Bukkit {
    private var pluginManager = PluginManager()

    fun getPluginManager() = pluginManager

    /** Starts the server afresh, as its start would: creates the class that plugin.yml names as main and enables it. */
    fun startServer(): JavaPlugin {
        pluginManager = PluginManager()
        // Only main is read here; a server also requires name and version.
        val main = javaClass.classLoader.getResource("plugin.yml")!!.readText().lines()
            .first { it.startsWith("main:") }.substringAfter(':').trim()
        return (Class.forName(main).getDeclaredConstructor().newInstance() as JavaPlugin).also { it.onEnable() }
    }
}

enum class GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

enum class Material { AIR, CHEST, TRAPPED_CHEST, HOPPER }

/** Keeps the type of each block it was given; every other block is AIR. */
class World(val name: String) {
    private val blocks = HashMap<List<Int>, Block>()

    fun getBlockAt(x: Int, y: Int, z: Int): Block = blocks.getOrPut(listOf(x, y, z)) { Block(this, x, y, z) }

    fun getBlockAt(location: Location) = getBlockAt(location.blockX, location.blockY, location.blockZ)

    override fun toString() = name
}

class Location(val world: World?, var x: Double, var y: Double, var z: Double) {
    val blockX: Int get() = floor(x).toInt()
    val blockY: Int get() = floor(y).toInt()
    val blockZ: Int get() = floor(z).toInt()
    val block: Block get() = world!!.getBlockAt(this)

    /** Moves this Location and returns it, not a copy. */
    fun add(x: Double, y: Double, z: Double): Location {
        this.x += x
        this.y += y
        this.z += z
        return this
    }

    fun toBlockLocation() = Location(world, blockX.toDouble(), blockY.toDouble(), blockZ.toDouble())

    /**
     * Omits pitch and yaw, which Bukkit's Location prints.
     */
    override fun toString() = "Location{world=$world,x=$x,y=$y,z=$z}"
}
