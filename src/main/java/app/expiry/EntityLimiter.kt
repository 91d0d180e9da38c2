package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Mob
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.entity.CreatureSpawnEvent
import org.bukkit.event.entity.EntityBreedEvent

/**
 * Refuses spawns and breeds past the caps of config_entity_limiter.yml, and with the age limit
 * removes old mobs while it runs. Registers itself as a listener on construction; stop() only
 * unregisters it and ends the age timer, so no mob is removed by switching it off.
 */
class EntityLimiter(private val plugin: ServerBoosterPlugin) : Listener {

    private val config = plugin.configManager.file("config_entity_limiter.yml")
    private val types = config.getStringList("types").map { it.uppercase() }.toSet()
    private val chunkLimit = config.getInt("chunk-limit", 40)
    private val areaLimit = config.getInt("area-limit", 100)
    private val areaRadius = config.getDouble("area-radius", 32.0)
    private val breedingLimit = config.getInt("breeding-limit", 30)
    private val breedingRadius = config.getDouble("breeding-radius", 16.0)
    private val maxAgeTicks = config.getLong("max-age-seconds", 0) * 20
    private var ageTask: Any? = null

    init {
        Bukkit.getPluginManager().registerEvents(this, plugin)
        if (maxAgeTicks > 0) ageTask = Scheduler.runSyncRepeating(100L, 100L, Runnable { removeOldMobs() })
    }

    fun stop() {
        HandlerList.unregisterAll(this)
        Scheduler.cancelTask(ageTask)
    }

    /** Only mobs are limited, never players or armor stands; an empty type list limits every mob. */
    private fun isLimited(mob: LivingEntity) = mob is Mob && (types.isEmpty() || mob.type.name in types)

    private fun countNear(center: Location, type: EntityType, radius: Double) =
        center.world.livingEntities.count { it.type == type && it.location.distanceSquared(center) <= radius * radius }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onSpawn(event: CreatureSpawnEvent) {
        val mob = event.entity
        if (!isLimited(mob)) return
        val location = mob.location
        // The new mob is not in the world yet, so a count already at the cap refuses it.
        if (location.chunk.entities.count { it.type == mob.type } >= chunkLimit ||
            countNear(location, mob.type, areaRadius) >= areaLimit) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onBreed(event: EntityBreedEvent) {
        val mother = event.mother
        if (!isLimited(mother) || countNear(mother.location, mother.type, breedingRadius) < breedingLimit) return
        event.isCancelled = true
        (event.breeder as? Player)?.sendMessage(plugin.messages.get("breeding-limit",
            "type" to mother.type.name.lowercase(), "limit" to breedingLimit, "radius" to breedingRadius.toInt()))
    }

    private fun removeOldMobs() {
        for (world in Bukkit.getWorlds()) {
            for (mob in world.livingEntities) {
                if (isLimited(mob) && mob.ticksLived > maxAgeTicks) mob.remove()
            }
        }
    }
}
