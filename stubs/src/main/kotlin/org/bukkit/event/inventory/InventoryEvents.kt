// Stands in for the server's API (org.bukkit.event.inventory): only what the plug-in calls.
package org.bukkit.event.inventory

import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.inventory.Inventory

enum class InventoryType { CHEST, HOPPER, CREATIVE, PLAYER, ENDER_CHEST }

class InventoryMoveItemEvent(val source: Inventory, val destination: Inventory) : Event()

class InventoryOpenEvent(val inventory: Inventory, val player: Player) : Event()
