package dev.symetia.serverbooster.optimizer

import app.expiry.Scheduler
import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.Bukkit
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player

/**
 * Freezes the AI of mobs that no player is near, in the worlds config_optimize_entities.yml
 * lists, and wakes them when a player comes near. All freezing and waking goes through
 * plugin.aiController, so only mobs frozen here are ever woken.
 */
class EntityOptimizer(private val plugin: ServerBoosterPlugin) {
    private var task: Any? = null
    private var radiusSquared = 0.0

    fun start() {
        val config = plugin.configManager.file("config_optimize_entities.yml")
        plugin.loadedConfig = config
        val radius = config.getDouble("radius", 48.0)
        radiusSquared = radius * radius
        // Worlds dropped from the list since the last run must not keep frozen mobs.
        plugin.aiRestoreListener?.restoreInUnlistedWorlds()
        val interval = config.getLong("check-interval-ticks", 40L)
        task = Scheduler.runSyncRepeating(interval, interval, Runnable { check() })
    }

    fun stop() {
        Scheduler.cancelTask(task)
        task = null
        restoreAll()
        plugin.loadedConfig = null
    }

    /** Wakes every mob frozen here in all loaded worlds; returns how many. */
    fun restoreAll(): Int =
        Bukkit.getWorlds().sumOf { world -> world.livingEntities.count { wake(it) } }

    private fun check() {
        val worldNames = plugin.configManager.worldSettings.worldNames
        for (world in Bukkit.getWorlds()) {
            if (world.name !in worldNames) continue
            val players = world.players
            for (mob in world.livingEntities) {
                if (mob is Player) continue
                val playerNear = players.any { it.location.distanceSquared(mob.location) <= radiusSquared }
                if (playerNear) wake(mob) else plugin.aiController.setAi(mob, false)
            }
        }
    }

    private fun wake(mob: LivingEntity): Boolean {
        if (!plugin.aiController.isEligible(mob)) return false
        plugin.aiController.setAi(mob, true)
        plugin.aiController.resetGoals(mob)
        plugin.aiController.resetBrain(mob)
        return true
    }
}
