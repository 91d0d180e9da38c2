package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.bukkit.Bukkit
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.entity.Entity
import org.bukkit.entity.Villager
import org.bukkit.event.EventHandler
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.persistence.PersistentDataType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Puts to sleep (AI off) the villagers that stand still from one check to the next, taken as
 * unable to reach a workstation, and restocks their trades. Registers itself on construction;
 * stop() ends the loops, unregisters and wakes every villager it put to sleep.
 */
class VillagerOptimizer(val plugin: ServerBoosterPlugin) : Listener {
    class Config(private val showParticles: Boolean, private val debugLogging: Boolean) {
        fun showParticles() = showParticles
        fun debugLogging() = debugLogging
    }

    data class VillagerState(val x: Double, val y: Double, val z: Double, val time: Long)

    companion object {
        fun particleType() = Particle.ANGRY_VILLAGER
        // A villager that moved less than this (0.1 block, squared) between two checks stood still.
        private const val STILL_DISTANCE_SQUARED = 0.01
    }

    private val settings = plugin.configManager.file("config_villager_optimizer.yml")
    val config = Config(settings.getBoolean("show-particles", true), settings.getBoolean("debug", false))
    val lobotomizedKey = NamespacedKey(plugin, "villager_lobotomized")
    val lastChangeKey = NamespacedKey(plugin, "villager_last_change")
    val lobotomizedVillagers: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
    /** Villagers seen standing still whose LobotomizeTask waits for the main thread. */
    val pendingUuids: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
    /** Where each awake villager stood at the last check. */
    private var lastStates = mapOf<UUID, VillagerState>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        Bukkit.getPluginManager().registerEvents(this, plugin)
        val check = CheckVillagersTask(this)
        val restock = RestockVillagersTask(this)
        repeatEvery(settings.getDouble("check-interval-seconds", 30.0)) { check(it) }
        repeatEvery(settings.getDouble("restock-interval-seconds", 600.0)) { restock(it) }
    }

    private fun repeatEvery(seconds: Double, task: suspend (CoroutineScope) -> Unit) = scope.launch {
        while (isActive) {
            delay((seconds * 1000).toLong())
            task(this)
        }
    }

    fun isLobotomized(villager: Villager) =
        villager.persistentDataContainer.has(lobotomizedKey, PersistentDataType.BYTE)

    suspend fun checkVillagers() {
        val states = HashMap<UUID, VillagerState>()
        for (world in Bukkit.getWorlds()) {
            val awake = Scheduler.runOnMainThread {
                WorldSnapshot(world)().first.filter { !isLobotomized(it) }.associateWith { VillagerStateSupplier(it)() }
            }
            for ((villager, state) in awake) {
                states[villager.uniqueId] = state
                val last = lastStates[villager.uniqueId] ?: continue
                val dx = state.x - last.x
                val dy = state.y - last.y
                val dz = state.z - last.z
                if (dx * dx + dy * dy + dz * dz >= STILL_DISTANCE_SQUARED || !pendingUuids.add(villager.uniqueId)) continue
                Scheduler.runSync(Runnable {
                    pendingUuids.remove(villager.uniqueId)
                    // stop() runs on the main thread too: once it has, nothing more is put to sleep.
                    if (scope.isActive) LobotomizeTask(villager, this)()
                })
            }
        }
        lastStates = states
    }

    suspend fun restockVillagers() = Scheduler.runOnMainThread {
        for (villager in sleepingVillagers()) villager.recipes.forEach { it.uses = 0 }
    }

    /** Read from the marker, so villagers put to sleep before a restart count too. */
    private fun sleepingVillagers() =
        Bukkit.getWorlds().flatMap { WorldSnapshot(it)().first }.filter(::isLobotomized)

    @EventHandler
    fun onInteract(event: PlayerInteractEntityEvent) = wake(event.rightClicked)

    @EventHandler
    fun onDamage(event: EntityDamageEvent) = wake(event.entity)

    /** Gives a sleeping villager its AI for a moment; it sleeps again after. */
    private fun wake(entity: Entity) {
        if (entity is Villager && isLobotomized(entity)) ResumeVillagerTask(entity.uniqueId, this)()
    }

    fun stop() {
        scope.cancel()
        HandlerList.unregisterAll(this)
        for (villager in sleepingVillagers()) {
            villager.persistentDataContainer.remove(lobotomizedKey)
            villager.setAI(true)
        }
        lobotomizedVillagers.clear()
    }
}
