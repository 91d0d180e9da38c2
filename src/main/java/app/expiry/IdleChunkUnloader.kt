package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import kotlin.math.abs
import org.bukkit.Bukkit
import org.bukkit.Chunk

/**
 * On a timer, unloads loaded chunks that no player has been within the server's view distance of
 * for the configured idle time. Time is counted in server ticks.
 */
class IdleChunkUnloader(private val plugin: ServerBoosterPlugin) {

    private val config = plugin.configManager.file("chunks_optimizer.yml")
    private val idleTicks = config.getInt("idle-unloading.idle-ticks", 6000)
    private val interval = config.getLong("idle-unloading.check-interval-ticks", 1200)
    /** The tick each loaded chunk last had a player near, or was first seen loaded. */
    private var lastNear = HashMap<Chunk, Int>()
    private val task = Scheduler.runSyncRepeating(interval, interval, Runnable { unloadIdleChunks() })

    private fun unloadIdleChunks() {
        val now = Bukkit.getCurrentTick()
        val radius = Bukkit.getViewDistance()
        // Rebuilt each run, so chunks the server unloaded itself are forgotten.
        val stillLoaded = HashMap<Chunk, Int>()
        for (world in Bukkit.getWorlds()) {
            for (chunk in world.loadedChunks) {
                val near = world.players.any {
                    abs((it.location.blockX shr 4) - chunk.x) <= radius && abs((it.location.blockZ shr 4) - chunk.z) <= radius
                }
                val since = if (near) now else lastNear[chunk] ?: now
                if (now - since >= idleTicks) chunk.unload() else stillLoaded[chunk] = since
            }
        }
        lastNear = stillLoaded
    }

    fun shutdown() {
        Scheduler.cancelTask(task)
        lastNear.clear()
    }
}
