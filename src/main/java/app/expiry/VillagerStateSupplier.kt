/*
 * Each call captures a villager's current x, y and z plus the current wall-clock milliseconds as a
 * VillagerState.
 */
package app.expiry

import org.bukkit.entity.Villager

class VillagerStateSupplier(private val villager: Villager) : () -> VillagerOptimizer.VillagerState {
    override fun invoke() = createState()

    private fun createState() = VillagerOptimizer.VillagerState(
        villager.location.x, villager.location.y, villager.location.z,
        System.currentTimeMillis()
    )
}
