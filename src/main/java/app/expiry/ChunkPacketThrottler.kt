package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * While TPS is under the threshold, caps each online player's send view distance so fewer chunks
 * are sent; the distance each player had comes back once TPS recovers, and on stop().
 */
class ChunkPacketThrottler(private val plugin: ServerBoosterPlugin) {

    private val config = plugin.configManager.file("chunks_optimizer.yml")
    private val tpsThreshold = config.getDouble("packet-throttling.tps-threshold", 18.0)
    private val cappedDistance = config.getInt("packet-throttling.send-view-distance", 4)
    private val interval = config.getLong("packet-throttling.check-interval-ticks", 100)
    /** The send view distance each capped player had before. */
    private val originalDistances = HashMap<Player, Int>()
    private val task = Scheduler.runSyncRepeating(interval, interval, Runnable { check() })

    private fun check() {
        if (plugin.currentTps() >= tpsThreshold) {
            restore()
            return
        }
        for (player in Bukkit.getOnlinePlayers()) {
            // Players already at or under the cap are left alone.
            if (player in originalDistances || player.sendViewDistance <= cappedDistance) continue
            originalDistances[player] = player.sendViewDistance
            player.sendViewDistance = cappedDistance
        }
    }

    private fun restore() {
        // A player who left meanwhile joins again with the server's distance.
        for ((player, distance) in originalDistances) if (player.isOnline) player.sendViewDistance = distance
        originalDistances.clear()
    }

    fun stop() {
        Scheduler.cancelTask(task)
        restore()
    }
}
