// Stands in for the server's API (org.bukkit.plugin): keeps the plug-ins' event handlers and hands events to them.
package org.bukkit.plugin

import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin
import java.lang.reflect.Method

class PluginManager {
    private val handlers = mutableListOf<Pair<Listener, Method>>()

    /**
     * Ignores plugin and handler priority, both of which Bukkit uses.
     */
    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        for (method in listener.javaClass.declaredMethods) {
            if (method.isAnnotationPresent(EventHandler::class.java)) {
                method.isAccessible = true
                handlers += listener to method
            }
        }
    }

    /** Hands the event to each kept handler whose parameter is of its type. */
    fun callEvent(event: Event) {
        for ((listener, method) in handlers) {
            if (method.parameterTypes[0].isInstance(event)) method.invoke(listener, event)
        }
    }
}
