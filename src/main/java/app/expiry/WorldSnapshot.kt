/*
 * Each call gathers a world's villagers and its players' positions, with each player reduced to an
 * x, y, z triple, and returns both lists as a pair.
 */
package app.expiry

import kotlin.Pair
import kotlin.Triple
import org.bukkit.World
import org.bukkit.entity.Villager

class WorldSnapshot(private val world: World) : () -> Pair<List<Villager>, List<Triple<Double, Double, Double>>> {
    override fun invoke() = collectSnapshot()

    private fun collectSnapshot(): Pair<List<Villager>, List<Triple<Double, Double, Double>>> {
        // toList builds a separate list, so entities added to or removed from the world later do
        // not change it.
        val villagers = world.getEntitiesByClass(Villager::class.java).toList()
        val players = world.players.map { Triple(it.location.x, it.location.y, it.location.z) }
        return Pair(villagers, players)
    }
}
