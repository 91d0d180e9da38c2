/*
 * Looks a villager up by UUID and, while isLobotomized still reports it, briefly turns its AI back
 * on and refreshes its change time. A nested runnable turns the AI off again later. Villagers that
 * are gone are dropped from both tracking collections.
 */
package app.expiry

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.entity.Villager
import org.bukkit.persistence.PersistentDataType

class ResumeVillagerTask(
    private val uuid: UUID,
    private val optimizer: VillagerOptimizer
) : () -> Unit {
    override fun invoke() = resetVillager()

    private fun resetVillager() {
        val villager = Bukkit.getEntity(uuid) as? Villager
        // A missing or invalid entity cannot be resumed, so its UUID is forgotten rather than
        // tried again.
        if (villager == null || !villager.isValid) {
            optimizer.lobotomizedVillagers.remove(uuid)
            optimizer.pendingUuids.remove(uuid)
            return
        }

        if (optimizer.isLobotomized(villager)) {
            // AI is switched on briefly and switched off again after 5 ticks if still lobotomized
            villager.setAI(true)
            Scheduler.runSyncDelayed(5L, ResetAiRunnable(villager, optimizer))
            villager.persistentDataContainer[optimizer.lastChangeKey, PersistentDataType.LONG] = System.currentTimeMillis()
        }
    }

    private class ResetAiRunnable(
        private val villager: Villager,
        private val optimizer: VillagerOptimizer
    ) : Runnable {
        /**
         * Validity and state are checked again because the villager may be removed or released
         * during the delay.
         */
        override fun run() {
            if (villager.isValid && optimizer.isLobotomized(villager)) {
                villager.setAI(false)
            }
        }
    }
}
