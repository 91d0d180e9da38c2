package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockRedstoneEvent

/**
 * The redstone tick limiter. Counts redstone updates per chunk (by chunk key) in one-second
 * buckets; a chunk whose latest bucket passes the budget is throttled, its changes held, until
 * its entry expires. Registers itself as a listener on construction.
 */
class RedstoneLimiter(private val plugin: ServerBoosterPlugin) : Listener {
    private val config get() = plugin.configManager.file("config_redstone_limiter.yml")
    private val timeoutMillis = config.getLong("throttle-timeout-ms", 5000)
    private val maxUpdates = config.getInt("max-updates-per-second", 1000)

    /** Chunk key to the update buckets of its last minute, oldest first. */
    private val buckets = ConcurrentHashMap<Long, ConcurrentLinkedQueue<Bucket>>()
    /** Chunk key to the time of its last update. */
    private val lastActivity = ConcurrentHashMap<Long, Long>()
    /** Chunk key to when it was throttled. */
    private val throttled = ConcurrentHashMap<Long, TimedEntry>()
    private val tasks: List<Any>

    init {
        Bukkit.getPluginManager().registerEvents(this, plugin)
        val reportTicks = config.getLong("report-interval-seconds", 300) * 20
        tasks = listOf(
            Scheduler.runSyncRepeating(20L, 20L) { cleanup() },
            Scheduler.runSyncRepeating(reportTicks, reportTicks) { report() }
        )
    }

    fun stop() {
        HandlerList.unregisterAll(this)
        tasks.forEach(Scheduler::cancelTask)
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onRedstone(event: BlockRedstoneEvent) {
        val key = event.block.chunk.chunkKey
        val now = System.currentTimeMillis()
        lastActivity[key] = now
        val queue = buckets.computeIfAbsent(key, NewQueueFactory)
        // A bucket lasts one second; a released chunk starts a fresh one (see cleanup).
        val bucket = queue.lastOrNull()?.takeIf { now - it.start < 1000 } ?: Bucket(now).also(queue::add)
        bucket.updates++
        if (!throttled.containsKey(key) && bucket.updates > maxUpdates) {
            throttled[key] = TimedEntry(now)
            plugin.logger.info("Redstone throttled in chunk ${describe(key)}: over $maxUpdates updates per second")
        }
        // Holding the change keeps the old current.
        if (throttled.containsKey(key)) event.newCurrent = event.oldCurrent
    }

    /** Chunk key to its updates over the last minute, busiest first. */
    fun topChunks(limit: Int): List<Pair<Long, Int>> =
        buckets.map { (key, queue) -> key to queue.sumOf { it.updates } }.sortedByDescending { it.second }.take(limit)

    private fun cleanup() {
        val now = System.currentTimeMillis()
        for (entry in throttled.entries.filter(ExpiredEntryFilter(now, this))) {
            throttled.remove(entry.key)
            buckets[entry.key]?.add(Bucket(now))
        }
        for (entry in lastActivity.entries.filter(StaleEntryFilter(now))) {
            lastActivity.remove(entry.key)
            buckets.remove(entry.key)
        }
        buckets.values.forEach { queue -> queue.removeIf { now - it.start > 60_000 } }
    }

    private fun report() {
        val top = topChunks(5)
        if (top.isNotEmpty()) plugin.logger.info("Busiest redstone chunks: " + top.joinToString { "${describe(it.first)} (${it.second})" })
    }

    /** Chunk x,z from the key (x in the low 32 bits). */
    private fun describe(key: Long) = "${key.toInt()},${(key shr 32).toInt()}"

    companion object {
        fun timeoutOf(owner: RedstoneLimiter) = owner.timeoutMillis
    }
}

class TimedEntry(private val timestamp: Long) {
    fun timestamp() = timestamp
}

/** Redstone updates of one chunk in the second from [start]. */
class Bucket(val start: Long) {
    var updates = 0
}
