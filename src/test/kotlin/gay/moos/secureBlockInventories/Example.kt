package gay.moos.secureBlockInventories

import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.inventory.InventoryType
import org.bukkit.inventory.Inventory
import java.io.File

/** Does the server's part, no more: a fresh world, the plug-in started from plugin.yml, one chest and two players. */
fun main() {
    // Removes locks and settings from earlier runs, so the plug-in starts from its defaults.
    File("SecureBlockInventories").deleteRecursively()
    Bukkit.startServer()
    val world = World("world")
    val chest = Inventory(InventoryType.CHEST, world.getBlockAt(0, 64, 0).apply { type = Material.CHEST })
    val alice = Player("Alice", world).apply { isSneaking = true }
    val bob = Player("Bob", world)
    // Alice goes first: her sneak-open locks the chest, so Bob's open is refused.
    for (player in listOf(alice, bob)) Bukkit.getPluginManager().callEvent(InventoryOpenEvent(chest, player))
}
