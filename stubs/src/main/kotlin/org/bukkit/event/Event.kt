// Stands in for the server's API (org.bukkit.event): only what the plug-in calls.
package org.bukkit.event

@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler

interface Listener

open class Event {
    /**
     * Any event can be cancelled here; in Bukkit only Cancellable ones.
     */
    var isCancelled = false
}
