/*
 * Starts the chunk module from chunks_optimizer.yml with one of its three features on and drives
 * it by setting the TPS reading and ticking the server. This covers view-distance throttling, idle
 * chunk unloading and elytra cooldowns.
 */
package app.expiry

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.enchantments.Enchantment
import org.bukkit.entity.Player
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerRiptideEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChunkOptimizerTest : PluginHarness() {

    /**
     * Each feature defaults to off so a test enables only the one it checks. Throttling caps send
     * distance at 4 below 18 TPS. Idle chunks unload after 100 ticks, checked every 20. Cooldowns
     * apply only in the world named world: 100 ticks for riptide and 40 for fireworks.
     */
    private fun startWith(throttle: Boolean = false, unload: Boolean = false, elytra: Boolean = false) = start(
        "chunks_optimizer.yml" to """
            enabled: true
            packet-throttling: {enabled: $throttle, tps-threshold: 18.0, send-view-distance: 4, check-interval-ticks: 20}
            idle-unloading: {enabled: $unload, idle-ticks: 100, check-interval-ticks: 20}
            elytra-nerf: {enabled: $elytra, worlds: [world], debug: true, riptide: {enabled: true, cooldown-ticks: 100}, firework: {enabled: true, cooldown-ticks: 40}}
        """.trimIndent()
    )

    /**
     * The module reports itself enabled in the log, yet with no feature on it is not listed as
     * running.
     */
    @Test
    fun `with every option off the module starts but does not run`() {
        startWith()
        assertTrue("Chunk Optimizer module enabled" in logs)
        assertFalse("Chunk Optimizer" in plugin.moduleManager.getRunningModuleNames())
    }

    @Test
    fun `send view distance is capped under the threshold and restored on recovery and switch-off`() {
        startWith(throttle = true)
        val steve = player()
        // 15.0 is under the 18.0 threshold, so one 20-tick check caps the player at 4.
        server.tps[0] = 15.0
        server.tick(20)
        assertEquals(4, steve.sendViewDistance)
        server.tps[0] = 19.5
        server.tick(20)
        // At 19.5 the cap lifts and the player's earlier value of 10 comes back.
        assertEquals(10, steve.sendViewDistance)
        server.tps[0] = 15.0
        server.tick(20)
        assertEquals(4, steve.sendViewDistance)
        server.dispatchCommand(steve, "sb")
        // Slot 14 switches the module off while the cap holds, and that alone restores 10.
        click(steve, 14)
        assertEquals(10, steve.sendViewDistance)
    }

    @Test
    fun `a chunk left alone past the idle time is unloaded, one beside a player stays`() {
        startWith(unload = true)
        player()
        val beside = world.getChunkAt(1, 0)
        val alone = world.getChunkAt(40, 40)
        // At 100 ticks the lone chunk has only reached the idle time. A check in the next 40
        // ticks, with checks every 20, finds it past that time and unloads it.
        server.tick(100)
        assertTrue(alone.isLoaded)
        server.tick(40)
        assertFalse(alone.isLoaded)
        assertTrue(beside.isLoaded)
    }

    @Test
    fun `gliding elytra players get firework and riptide cooldowns only in listed worlds`() {
        startWith(elytra = true)
        // Rain in both worlds lets riptide fire, so only the world list decides who gets a
        // cooldown.
        world.setStorm(true)
        val nether = server.createWorld("nether").apply { setStorm(true) }
        val trident = ItemStack(Material.TRIDENT).apply {
            itemMeta = itemMeta!!.apply { addEnchant(Enchantment.RIPTIDE, 3, true) }
        }
        val players = listOf(player(), server.addPlayer("Alex", Location(nether, 0.0, 64.0, 0.0)))
        for (p in players) {
            p.isGliding = true
            p.inventory.chestplate = ItemStack(Material.ELYTRA)
            p.inventory.itemInMainHand = trident
            call(PlayerRiptideEvent(p, trident))
            call(PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, ItemStack(Material.FIREWORK_ROCKET), EquipmentSlot.HAND))
        }
        val (steve, alex) = players
        assertEquals(100, steve.getCooldown(Material.TRIDENT))
        // The trident cooldown is set during the event, but the firework cooldown only appears one
        // tick later.
        assertEquals(0, steve.getCooldown(Material.FIREWORK_ROCKET))
        server.tick(1)
        assertEquals(40, steve.getCooldown(Material.FIREWORK_ROCKET))
        assertTrue("Firework cooldown applied to Steve (40 ticks)" in logs)
        // Alex is in nether, which is not listed, so both cooldowns stay 0.
        assertEquals(0, alex.getCooldown(Material.TRIDENT) + alex.getCooldown(Material.FIREWORK_ROCKET))
    }
}
