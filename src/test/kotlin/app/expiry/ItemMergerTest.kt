/*
 * Checks that the item-merging module turns nearby drops of one kind into a single entity whose
 * visible name shows the true total. It also checks that a pickup takes only what fits, leaves the
 * rest named with the remainder, and takes nothing when an earlier listener cancels it. Switching
 * the module off from the menu or by reload must split piles back into vanilla stacks. Each test
 * calls start() first, because world and server exist only after it, then builds its pile with
 * merged().
 */
package app.expiry

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.Item
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class ItemMergerTest : PluginHarness() {

    /**
     * Drops are placed at y 0; the x offset lets a test keep a drop apart, as a cobblestone drop
     * at x 10 stays its own entity beside the pile at x 0.
     */
    private fun drop(type: Material, amount: Int, x: Double = 0.0) = world.dropItem(Location(world, x, 0.0, 0.0), ItemStack(type, amount))
    /**
     * A getter, so each use reads the world again and an entity removed meanwhile no longer shows.
     */
    private val items get() = world.getEntitiesByClass(Item::class.java)
    private fun merged(): Item {
        // Three full stacks 0.5 apart give 3 × 64 = 192, the count the name must show; single()
        // fails if any of them stayed separate.
        repeat(3) { drop(Material.COBBLESTONE, 64, it * 0.5) }
        return items.single { it.itemStack.type == Material.COBBLESTONE }
    }

    @Test
    fun `close drops of one kind merge into one entity named with the true count`() {
        start()
        val cobble = merged()
        assertTrue(cobble.isCustomNameVisible && plain(cobble.customName!!) == "Cobblestone x192")
        drop(Material.DIRT, 64)
        drop(Material.COBBLESTONE, 64, 10.0)
        // The pile, the dirt and the far cobblestone: a different kind does not join, and distance
        // keeps the far one apart.
        assertEquals(3, items.size)
    }

    @Test
    fun `a player with room for 100 picks up 100 and the rest stays`() {
        start()
        val cobble = merged()
        val steve = player()
        // All slots but the last two hold dirt, one holds 28 cobblestone (36 free) and the last is
        // empty (64), so there is room for exactly 100: the player ends with 128 and 192 − 100 =
        // 92 stays on the ground.
        val slots = steve.inventory.size - 2
        for (slot in 0 until slots) steve.inventory.setItem(slot, ItemStack(Material.DIRT, 64))
        steve.inventory.setItem(slots, ItemStack(Material.COBBLESTONE, 28))
        server.pickUp(steve, cobble)
        assertEquals(128, steve.inventory.contents.filter { it?.type == Material.COBBLESTONE }.sumOf { it!!.amount })
        assertEquals("Cobblestone x92", plain(cobble.customName!!))
        assertTrue(cobble in items)
    }

    @Test
    fun `a pickup cancelled by an earlier listener takes nothing`() {
        start()
        val cobble = merged()
        server.pluginManager.registerEvents(object : Listener {
            // LOW handlers run before NORMAL and later ones, so the event is already cancelled
            // when those see it.
            @EventHandler(priority = EventPriority.LOW)
            fun deny(event: EntityPickupItemEvent) { event.isCancelled = true }
        }, plugin)
        val steve = player()
        server.pickUp(steve, cobble)
        assertTrue(steve.inventory.contents.all { it == null })
        assertEquals("Cobblestone x192", plain(cobble.customName!!))
    }

    @Test
    fun `switching the module off leaves vanilla stacks and logs the count`() {
        start()
        merged()
        drop(Material.COBBLESTONE, 8)
        drop(Material.DIRT, 5, 20.0)
        val steve = player()
        server.dispatchCommand(steve, "sb")
        // Slot 13 is the Item Holograms head; clicking it switches the module off and must split
        // the 192 pile into three full stacks beside the stack of 8.
        click(steve, 13)
        val cobble = items.filter { it.itemStack.type == Material.COBBLESTONE }
        assertEquals(listOf(64, 64, 64, 8), cobble.map { it.itemStack.amount })
        assertTrue(items.all { it.customName == null })
        assertTrue("Converted 1 merged item stacks back to vanilla" in logs)
    }

    @Test
    fun `a pile that a fresh drop joined is as young as that drop for the cleaner`() {
        // A 10 s limit is 200 ticks at 20 ticks a second, the span each server.tick(200) below
        // advances.
        start("config_item_cleaner.yml" to "max-age-seconds: 10")
        drop(Material.COBBLESTONE, 64)
        repeat(2) { drop(Material.STONE, 64, 10.0) }
        server.tick(200)
        // Joining the 64 pile gives 74; the first clean must remove the 200-tick-old stone but
        // keep this pile, whose age restarts with the fresh drop, until another 200 ticks pass.
        drop(Material.COBBLESTONE, 10)
        val steve = player()
        val clean = { server.dispatchCommand(steve, "sb"); click(steve, 46) }
        clean()
        assertEquals(listOf("Cobblestone x74"), items.map { plain(it.customName!!) })
        server.tick(200)
        clean()
        assertTrue(items.isEmpty())
    }

    @Test
    fun `a reload that finds holograms switched off in the file turns piles back into stacks`() {
        start()
        merged()
        server.dispatchCommand(player(), "sb reload")
        assertEquals("Cobblestone x192", plain(items.single().customName!!))
        // The first reload, with the file unchanged, kept the pile; only this write of enabled
        // false makes the next reload split it.
        File(dataFolder, "config_holo.yml").writeText("enabled: false")
        server.dispatchCommand(player(), "sb reload")
        assertEquals(listOf(64, 64, 64), items.map { it.itemStack.amount })
        assertTrue("Converted 1 merged item stacks back to vanilla" in logs)
    }
}
