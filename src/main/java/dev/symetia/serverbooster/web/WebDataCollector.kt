package dev.symetia.serverbooster.web

import app.expiry.Scheduler
import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.Bukkit

/**
 * Collects the dashboard's figures on the main thread, where worlds and modules may be read, once
 * each update interval while a client listens; the web threads only read [snapshot].
 */
class WebDataCollector(private val plugin: ServerBoosterPlugin, private val config: WebConfig) {
    @Volatile var hasActiveClients = false
    @Volatile var snapshot: Map<String, Any?> = emptyMap()
    private var task: Any? = null

    fun start() {
        task = Scheduler.runSyncRepeating(config.updateIntervalTicks, config.updateIntervalTicks) {
            if (hasActiveClients) snapshot = collect()
        }
    }

    fun stop() {
        Scheduler.cancelTask(task)
        task = null
    }

    /** Hopper and redstone figures are null (left out of the JSON) while their module is off. */
    private fun collect(): Map<String, Any?> = mapOf(
        "tps" to plugin.currentTps(),
        "players" to Bukkit.getOnlinePlayers().size,
        "worlds" to Bukkit.getWorlds().map {
            mapOf("name" to it.name, "entities" to it.entities.size, "chunks" to it.loadedChunks.size)
        },
        "hopperMovedItems" to plugin.hopperOptimizer?.movedItems?.get(),
        // Chunk keys as Paper's Chunk.getChunkKey: x in the low 32 bits, z in the high ones.
        "redstoneChunks" to plugin.redstoneLimiter?.topChunks(5)?.map { (key, updates) ->
            mapOf("x" to key.toInt(), "z" to (key shr 32).toInt(), "updates" to updates)
        }
    )
}
