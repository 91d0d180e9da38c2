/*
 * Disables a villager's AI and records that in its persistent data with a timestamp. It also adds
 * the villager's UUID to the optimizer's lobotomizedVillagers collection. Particles and a debug
 * log line appear only when the config enables them.
 */
package app.expiry

import org.bukkit.entity.Villager
import org.bukkit.persistence.PersistentDataType

class LobotomizeTask(
    private val villager: Villager,
    private val optimizer: VillagerOptimizer
) : () -> Unit {
    override fun invoke() = lobotomize()

    private fun lobotomize() {
        // Removed villagers, and those isLobotomized already reports, are skipped, so repeated
        // runs add no second mark or particles.
        if (!villager.isValid || optimizer.isLobotomized(villager)) return

        villager.setAI(false)
        // The byte flag and the time are kept in the entity's persistent data, apart from the
        // in-memory UUID collection.
        villager.persistentDataContainer[optimizer.lobotomizedKey, PersistentDataType.BYTE] = 1
        villager.persistentDataContainer[optimizer.lastChangeKey, PersistentDataType.LONG] = System.currentTimeMillis()
        optimizer.lobotomizedVillagers.add(villager.uniqueId)

        if (optimizer.config.showParticles()) {
            villager.world.spawnParticle(
                VillagerOptimizer.particleType(),
                villager.location.clone().add(0.0, 1.0, 0.0),
                10, 0.3, 0.3, 0.3, 0.0
            )
        }

        if (optimizer.config.debugLogging()) {
            optimizer.plugin.logger.info("[VillagerOptimizer] Lobotomized villager at ${villager.location.blockX}, ${villager.location.blockY}, ${villager.location.blockZ}")
        }
    }
}
