// Stands in for the server's API (org.bukkit.entity): the player that events carry.
package org.bukkit.entity

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import org.bukkit.GameMode
import org.bukkit.World
import java.util.UUID

class Player(val name: String, val world: World) {
    val uniqueId: UUID = UUID.nameUUIDFromBytes(name.toByteArray())
    var gameMode = GameMode.SURVIVAL
    var isSneaking = false

    /** What the player was told, in order. */
    val messages = mutableListOf<String>()

    fun sendMessage(message: Component) {
        // Non-text components throw here; Bukkit accepts any Component.
        messages += (message as TextComponent).content()
        println("[chat to $name] ${messages.last()}")
    }
}
