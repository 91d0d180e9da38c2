/*
 * Runs optimizer.checkVillagers() as a suspending task and logs any failure as a warning, so one
 * bad check does not escape the caller.
 */
package app.expiry

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

class CheckVillagersTask(private val optimizer: VillagerOptimizer) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            optimizer.checkVillagers()
        } catch (e: Exception) {
            // Cancellation is rethrown so the surrounding coroutine still stops when it is
            // cancelled.
            if (e is CancellationException) throw e
            optimizer.plugin.logger.warning("[VillagerOptimizer] Error checking villagers: ${e.message}")
        }
    }
}
