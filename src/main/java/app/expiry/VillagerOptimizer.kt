package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.entity.Villager
import org.bukkit.persistence.PersistentDataType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class VillagerOptimizer(val plugin: ServerBoosterPlugin) {
    class Config(private val showParticles: Boolean, private val debugLogging: Boolean) {
        fun showParticles() = showParticles
        fun debugLogging() = debugLogging
    }

    data class VillagerState(val x: Double, val y: Double, val z: Double, val time: Long)

    companion object {
        fun particleType() = Particle.ANGRY_VILLAGER
    }

    val config = Config(false, false)
    val lobotomizedKey = NamespacedKey(plugin, "villager_lobotomized")
    val lastChangeKey = NamespacedKey(plugin, "villager_last_change")
    val lobotomizedVillagers: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
    val pendingUuids: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    fun isLobotomized(villager: Villager) =
        villager.persistentDataContainer.has(lobotomizedKey, PersistentDataType.BYTE)

    suspend fun checkVillagers() {}
    suspend fun restockVillagers() {}
    fun stop() {}
}
