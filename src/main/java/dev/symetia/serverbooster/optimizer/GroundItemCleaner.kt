package dev.symetia.serverbooster.optimizer

import app.expiry.Scheduler
import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.Bukkit
import org.bukkit.entity.Item

/**
 * Removes dropped items that have lain on the ground longer than max-age-seconds. Only Item
 * entities are ever looked at, so armour stands, frames and minecarts cannot be selected.
 */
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

    private enum class Group { EXPIRED, TOO_YOUNG, PROTECTED, FILTERED }

    private var task: Any? = null

    fun start() {
        val period = plugin.configManager.file("config_item_cleaner.yml").getLong("interval-seconds", 60) * 20
        task = Scheduler.runSyncRepeating(period, period, Runnable { clean(this) })
    }

    fun stop() {
        Scheduler.cancelTask(task)
        task = null
    }

    fun stats(): Stats {
        val groups = scan()
        return Stats(groups.size, groups.count(Group.EXPIRED), groups.count(Group.TOO_YOUNG),
            groups.count(Group.PROTECTED), groups.count(Group.FILTERED))
    }

    /** Every dropped item in the loaded worlds with its group; a filtered material wins over a name, a name over age. */
    private fun scan(): Map<Item, Group> {
        val file = plugin.configManager.file("config_item_cleaner.yml")
        val filtered = file.getStringList("filtered-materials").toSet()
        val protectNamed = file.getBoolean("protect-named-items", true)
        val maxAgeTicks = plugin.configManager.cleanerSettings.maxAgeSeconds * 20
        return Bukkit.getWorlds().flatMap { it.getEntitiesByClass(Item::class.java) }.associateWith {
            when {
                it.itemStack.type.name in filtered -> Group.FILTERED
                protectNamed && it.itemStack.itemMeta?.hasDisplayName() == true -> Group.PROTECTED
                it.ticksLived < maxAgeTicks -> Group.TOO_YOUNG
                else -> Group.EXPIRED
            }
        }
    }

    companion object {
        private fun Map<Item, Group>.count(group: Group) = values.count { it == group }

        /** One run: removes expired items, at most per-run-cap of them. */
        fun clean(cleaner: GroundItemCleaner): CleanResult {
            val groups = cleaner.scan()
            val expired = groups.filterValues { it == Group.EXPIRED }.keys
            val removed = expired.take(cleaner.plugin.configManager.cleanerSettings.perRunCap)
            removed.forEach { it.remove() }
            return CleanResult(removed.size, groups.size, groups.count(Group.TOO_YOUNG),
                groups.count(Group.PROTECTED), groups.count(Group.FILTERED), removed.size < expired.size)
        }
    }
}
