package app.expiry

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

class RestockVillagersTask(private val optimizer: VillagerOptimizer) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            optimizer.restockVillagers()
        } catch (e: Exception) {
            // Cancellation is rethrown so stopping the scope still works and is not reported as an
            // error.
            if (e is CancellationException) throw e
            // Other failures are only logged, so later restock passes still run.
            optimizer.plugin.logger.warning("[VillagerOptimizer] Error restocking villagers: ${e.message}")
        }
    }
}
