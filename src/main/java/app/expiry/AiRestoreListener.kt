/*
 * Re-enables AI on living entities. Chunk and world load events pass each entity to restoreAi, and
 * the two bulk methods sweep loaded worlds and return how many entities were restored. The load
 * handlers act only while plugin.loadedConfig is null, and register must be called before they
 * fire. restoreAi hands the eligibility check and the reset itself to plugin.aiController.
 */
package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.Bukkit
import org.bukkit.NamespacedKey
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Villager
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.world.ChunkLoadEvent
import org.bukkit.event.world.WorldLoadEvent
import org.bukkit.persistence.PersistentDataType

class AiRestoreListener(private val plugin: ServerBoosterPlugin) : Listener {

    /**
     * Key of the byte tag checked on villagers; a villager carrying it is never restored.
     */
    private val lobotomyKey = NamespacedKey(plugin, "villager_lobotomized")

    fun register() {
        Bukkit.getPluginManager().registerEvents(this, plugin)
    }

    fun unregister() {
        HandlerList.unregisterAll(this)
    }

    private fun isConfigLoaded(): Boolean {
        return plugin.loadedConfig != null
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onChunkLoad(event: ChunkLoadEvent) {
        // Returns at once when a config is loaded, so entities are restored here only while none
        // is.
        if (isConfigLoaded()) return
        for (entity in event.chunk.entities) {
            restoreAi(entity)
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onWorldLoad(event: WorldLoadEvent) {
        // Same guard as for chunks; on a world load every living entity of that world is passed to
        // restoreAi.
        if (isConfigLoaded()) return
        for (entity in event.world.livingEntities) {
            restoreAi(entity)
        }
    }

    fun restoreInUnlistedWorlds(): Int {
        // With a config, worlds named in the world settings are skipped; without one the set is
        // empty and every world is swept.
        val excluded: Set<String> = if (isConfigLoaded()) {
            plugin.configManager.worldSettings.worldNames.toSet()
        } else {
            emptySet()
        }
        var restored = 0
        for (world in Bukkit.getWorlds()) {
            if (world.name in excluded) continue
            for (entity in world.livingEntities) {
                // Only entities for which restoreAi returns true are counted.
                if (restoreAi(entity)) restored++
            }
        }
        return restored
    }

    fun restoreAllWorlds(): Int {
        var restored = 0
        for (world in Bukkit.getWorlds()) {
            for (entity in world.livingEntities) {
                if (restoreAi(entity)) restored++
            }
        }
        return restored
    }

    private fun restoreAi(entity: Entity): Boolean {
        if (entity !is LivingEntity) return false
        if (!plugin.aiController.isEligible(entity)) return false
        // Villagers marked as lobotomized keep their AI disabled
        if (entity is Villager &&
            entity.persistentDataContainer.has(lobotomyKey, PersistentDataType.BYTE)) {
            return false
        }
        // AI is switched on before goals and brain are reset. Any exception from these calls is
        // logged at fine level, and the entity then counts as not restored.
        try {
            plugin.aiController.setAi(entity, true)
            plugin.aiController.resetGoals(entity)
            plugin.aiController.resetBrain(entity)
            return true
        } catch (e: Exception) {
            plugin.logger.fine("AI restore skipped for ${entity.type}: ${e.message}")
            return false
        }
    }
}
