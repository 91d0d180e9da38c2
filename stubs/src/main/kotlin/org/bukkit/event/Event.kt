// Stand-in for the Bukkit API's event system, written from the plugin's calls: not the real server.
// PluginManager (org/bukkit/plugin) calls the @EventHandler methods found on a listener.
package org.bukkit.event

import org.bukkit.Bukkit

abstract class Event {
    enum class Result { DENY, DEFAULT, ALLOW }
}

interface Cancellable {
    var isCancelled: Boolean
}

interface Listener

/** Handlers run from LOWEST to MONITOR. */
enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL, val ignoreCancelled: Boolean = false)

object HandlerList {
    @JvmStatic fun unregisterAll(listener: Listener) = Bukkit.getPluginManager().unregisterEvents(listener)
}
