package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin

/** The redstone tick limiter. */
class ExpiryCache(private val plugin: ServerBoosterPlugin) {
    private val timeoutMillis = 0L

    fun stop() {}

    fun topChunks(limit: Int): List<Pair<Long, Int>> = emptyList()

    companion object {
        fun timeoutOf(owner: ExpiryCache) = owner.timeoutMillis
    }
}

class TimedEntry(private val timestamp: Long) {
    fun timestamp() = timestamp
}

class Bucket
