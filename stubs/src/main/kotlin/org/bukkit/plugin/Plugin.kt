// Stand-in for the Bukkit API's plugin types, written from the plugin's calls: not the real server.
package org.bukkit.plugin

import org.bukkit.Bukkit
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level

interface Plugin {
    val name: String
}

class PluginDescriptionFile(val name: String, val version: String, val main: String)

/** Calls each listener's @EventHandler methods whose parameter takes the event, by priority. */
class PluginManager {
    private class Handler(val listener: Listener, val method: Method, val handler: EventHandler)

    private val handlers = CopyOnWriteArrayList<Handler>()

    /**
     * The plugin argument is ignored; Bukkit throws if the plugin is not enabled.
     */
    fun registerEvents(listener: Listener, plugin: Plugin) {
        /**
         * Only public methods are found here; Bukkit also finds private handlers declared on the
         * listener class.
         */
        for (method in listener.javaClass.methods) {
            val annotation = method.getAnnotation(EventHandler::class.java) ?: continue
            if (method.parameterCount == 1 && Event::class.java.isAssignableFrom(method.parameterTypes[0])) {
                handlers += Handler(listener, method, annotation)
            }
        }
    }

    fun unregisterEvents(listener: Listener) {
        handlers.removeIf { it.listener === listener }
    }

    fun callEvent(event: Event) {
        val matching = handlers.filter { it.method.parameterTypes[0].isInstance(event) }.sortedBy { it.handler.priority }
        for (h in matching) {
            if (h.handler.ignoreCancelled && event is Cancellable && event.isCancelled) continue
            try {
                h.method.invoke(h.listener, event)
            } catch (e: InvocationTargetException) {
                Bukkit.server.logger.log(Level.SEVERE, "Could not pass ${event.javaClass.simpleName} to ${h.listener.javaClass.name}", e.cause)
            }
        }
    }
}
