/*
 * Runs the entity optimizer with default settings: world is listed, a world created later is not,
 * and mobs more than 48 blocks from any player freeze at each 40-tick check. The tests cover
 * waking by approach, by the restore button and by switching off, plus mobs that must stay asleep.
 */
package app.expiry

import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.World
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity
import org.bukkit.persistence.PersistentDataType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EntityOptimizerTest : PluginHarness() {
    /**
     * Zombies on the z = 0 line, so distances along x are easy to read.
     */
    private fun mob(x: Double, w: World = world) = w.spawnEntity(Location(w, x, 64.0, 0.0), EntityType.ZOMBIE) as LivingEntity

    @Test
    fun `far mobs in listed worlds freeze within one check and wake when a player walks up`() {
        start()
        val steve = player()
        val far = mob(500.0)
        val near = mob(5.0)
        val unlisted = mob(500.0, server.createWorld("other"))
        server.tick(40)
        assertFalse(far.hasAI())
        assertTrue(near.hasAI() && unlisted.hasAI())
        // At x = 490 the player is 10 blocks from the frozen zombie, inside 48, so the next check
        // wakes it.
        steve.teleport(Location(world, 490.0, 64.0, 0.0))
        server.tick(40)
        assertTrue(far.hasAI())
    }

    @Test
    fun `restore button wakes the frozen mobs and reports the count`() {
        start()
        val steve = player()
        val mobs = listOf(mob(500.0), mob(600.0))
        server.tick(40)
        server.dispatchCommand(steve, "sb")
        // Slot 45 restores every frozen mob and reports the count, here both zombies.
        click(steve, 45)
        assertTrue(mobs.all { it.hasAI() })
        assertEquals("[ServerBooster] Restored vanilla AI on 2 entities.", plain(steve.received.last()))
    }

    @Test
    fun `switching the module off from the menu wakes the frozen mobs`() {
        start()
        val steve = player()
        val zombie = mob(500.0)
        server.tick(40)
        assertFalse(zombie.hasAI())
        server.dispatchCommand(steve, "sb")
        // Slot 12 switches the module off; stopping it wakes the mobs and clears loadedConfig.
        click(steve, 12)
        assertTrue(zombie.hasAI() && plugin.loadedConfig == null)
        assertEquals("Vanilla mob AI has been restored on all loaded worlds.", plain(steve.received.last()))
    }

    @Test
    fun `a mob whose AI was already off is never woken`() {
        start()
        // AI off before any check means the controller never marked this zombie, so neither a
        // nearby player nor the restore button counts it as eligible.
        val held = mob(500.0).apply { setAI(false) }
        server.tick(40)
        val steve = player(x = 500.0)
        server.tick(40)
        server.dispatchCommand(steve, "sb")
        click(steve, 45)
        assertFalse(held.hasAI())
    }

    @Test
    fun `a chunk loading with a marked mob wakes it while the optimizer is off`() {
        start("config_optimize_entities.yml" to "enabled: false\n")
        val zombie = mob(40.0)
        plugin.aiController.setAi(zombie, false)
        // x = 40 lies in chunk 2. Reloading that chunk wakes the marked zombie even though the
        // optimizer is off.
        world.getChunkAt(2, 0).apply { unload(); load() }
        assertTrue(zombie.hasAI())
    }

    @Test
    fun `a frozen villager lobotomized since stays asleep when a player walks up`() {
        start("config_villager_optimizer.yml" to "enabled: false\n")
        val villager = world.spawnEntity(Location(world, 500.0, 64.0, 0.0), EntityType.VILLAGER) as LivingEntity
        server.tick(40)
        // Marked after it froze; the player arriving at the next check still leaves it without AI.
        villager.persistentDataContainer[NamespacedKey(plugin, "villager_lobotomized"), PersistentDataType.BYTE] = 1
        player(x = 500.0)
        server.tick(40)
        assertFalse(villager.hasAI())
    }
}
