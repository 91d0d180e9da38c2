package dev.symetia.serverbooster.optimizer

import dev.symetia.serverbooster.ServerBoosterPlugin

class GroundItemCleaner(private val plugin: ServerBoosterPlugin) {
    class Stats(
        private val ground: Int, private val expired: Int, private val tooYoung: Int,
        private val protectedItems: Int, private val filtered: Int
    ) {
        fun groundCount() = ground
        fun expiredCount() = expired
        fun tooYoungCount() = tooYoung
        fun protectedCount() = protectedItems
        fun filteredCount() = filtered
    }

    class CleanResult(
        val removed: Int, val scanned: Int, val tooYoung: Int, val protectedItems: Int,
        val filtered: Int, val capReached: Boolean
    )

    fun start() {}
    fun stop() {}
    fun stats() = Stats(0, 0, 0, 0, 0)

    companion object {
        fun clean(cleaner: GroundItemCleaner) = CleanResult(0, 0, 0, 0, 0, false)
    }
}
