/*
 * Checks that the villager optimizer takes AI from a villager that stays in place, marks it in its
 * persistent data and restocks its used trades. A right-click gives AI back for a few ticks, and
 * switching the module off from the menu wakes every sleeper. The work completes on ticks, so each
 * test ticks until the expected state appears.
 */
package app.expiry

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.EntityType
import org.bukkit.entity.Villager
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.MerchantRecipe
import org.bukkit.persistence.PersistentDataType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VillagerOptimizerTest : PluginHarness() {
    private val optimizer get() = plugin.villagerOptimizer!!

    private fun villager(x: Double = 0.0) = world.spawnEntity(Location(world, x, 64.0, 0.0), EntityType.VILLAGER) as Villager

    /** Ticks (the coroutines wait on the main thread) until [done], for at most 5 s. */
    private fun tickUntil(each: () -> Unit = {}, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end, "timed out")
            each()
            server.tick()
            Thread.sleep(5)
        }
    }

    private fun sleepingVillager(): Villager {
        // Intervals of 0.05 s make checks and restocks come within a few ticks.
        start("config_villager_optimizer.yml" to "enabled: true\ncheck-interval-seconds: 0.05\nrestock-interval-seconds: 0.05\n")
        return villager().also { v -> tickUntil { optimizer.isLobotomized(v) } }
    }

    @Test
    fun `a boxed villager is put to sleep, a walking one is not`() {
        start("config_villager_optimizer.yml" to "enabled: true\ncheck-interval-seconds: 0.05\n")
        val boxed = villager()
        val walker = villager(20.0)
        // The walker moves half a block every tick so it keeps counting as moving, while the boxed
        // one stands still.
        tickUntil({ walker.teleport(walker.location.add(0.5, 0.0, 0.0)) }) { !boxed.hasAI() }
        val data = boxed.persistentDataContainer
        // A sleeper is marked by byte 1 under lobotomizedKey and a LONG under lastChangeKey.
        assertEquals(1.toByte(), data[optimizer.lobotomizedKey, PersistentDataType.BYTE])
        assertTrue(data.has(optimizer.lastChangeKey, PersistentDataType.LONG))
        assertTrue(walker.hasAI() && !optimizer.isLobotomized(walker))
    }

    @Test
    fun `the used-up trades of a sleeping villager are restocked`() {
        // Three uses of a recipe allowing three means used up; the restock must set uses back to
        // 0.
        val trade = MerchantRecipe(ItemStack(Material.BOOK), 3).apply { uses = 3 }
        sleepingVillager().recipes = listOf(trade)
        tickUntil { trade.uses == 0 }
    }

    @Test
    fun `right-clicking a sleeping villager gives it AI for a moment`() {
        val v = sleepingVillager()
        call(PlayerInteractEntityEvent(player(), v))
        assertTrue(v.hasAI())
        // Five ticks later the villager must be asleep again.
        server.tick(5)
        assertFalse(v.hasAI())
    }

    @Test
    fun `switching the module off from the menu wakes all`() {
        val v = sleepingVillager()
        // Kept before the toggle because plugin.villagerOptimizer becomes null, yet the old module
        // must answer isLobotomized.
        val module = optimizer
        val steve = player()
        server.dispatchCommand(steve, "sb")
        click(steve, 16)
        assertTrue(plugin.villagerOptimizer == null && v.hasAI() && !module.isLobotomized(v))
    }
}
