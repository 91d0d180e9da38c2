/*
 * Tests the ground item cleaner through its menu button, slot 46, and through its timer. The tests
 * cover age, the filtered material DIRT, named items, the per-run cap and non-item entities.
 */
package app.expiry

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.EntityType
import org.bukkit.entity.Item
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GroundItemCleanerTest : PluginHarness() {
    private val here get() = Location(world, 0.0, 64.0, 0.0)
    /**
     * Every Item entity in the main world, read fresh on each access.
     */
    private val items get() = world.getEntitiesByClass(Item::class.java).toList()

    // Old after 200 ticks (10 s); the timer runs every 400.
    private fun start(cap: Int = 5, on: Boolean = false) = start("config_holo.yml" to "enabled: false",
        "config_item_cleaner.yml" to "enabled: $on\nmax-age-seconds: 10\nper-run-cap: $cap\ninterval-seconds: 20\nfiltered-materials: [DIRT]")

    /**
     * With name null the item has no display name, so it is not protected.
     */
    private fun drop(type: Material = Material.COBBLESTONE, name: String? = null) =
        world.dropItem(here, ItemStack(type).apply { itemMeta = itemMeta!!.apply { setDisplayName(name) } })

    private fun menu() = player().also { server.dispatchCommand(it, "sb") }
    /**
     * Opens the menu for a new player, clicks clean and returns everything that player received as
     * plain text.
     */
    private fun cleanClick() = menu().let { click(it, 46); it.received.map(::plain) }

    @Test
    fun `the button removes only the old item and says so`() {
        start()
        drop()
        // 200 ticks makes the first drop exactly old enough, as ticksLived is no longer below the
        // maximum age.
        server.tick(200)
        val young = drop()
        assertTrue("[ServerBooster] Removed 1 ground items." in cleanClick())
        assertEquals(listOf(young), items)
    }

    @Test
    fun `with nothing old enough it says Nothing removed with the counts`() {
        start()
        // Both are old after the tick, but filtering outranks naming and naming outranks age, so
        // they count as filtered and protected, not expired.
        drop(Material.DIRT); drop(name = "Kept")
        server.tick(200)
        drop()
        val said = cleanClick()
        assertTrue("[ServerBooster] Nothing removed." in said)
        assertTrue("[ServerBooster] Scanned 3 - too young: 1, protected: 1, filtered: 1" in said)
        assertEquals(3, items.size)
    }

    @Test
    fun `a run stopped by the cap says so`() {
        start(cap = 1)
        drop(); drop()
        server.tick(200)
        // Two items are expired but the cap is 1, so one is removed and one remains.
        assertTrue("[ServerBooster] Hit the per-run cap (1) - click again." in cleanClick())
        assertEquals(1, items.size)
    }

    @Test
    fun `with the module on the lore shows the counts and old items go on the timer`() {
        start(on = true)
        drop()
        server.tick(300)
        val young = drop()
        val lore = menu().openInventory.topInventory.getItem(46)!!.itemMeta!!.lore!!.map(::plain)
        assertTrue("▪ On the ground   2" in lore && "▪ Old enough      1" in lore && "▪ Too young       1" in lore)
        // 300 plus 100 is 400 ticks, when the 20 s timer fires. It removes the old item and keeps
        // the one that is only 100 ticks old.
        server.tick(100)
        assertEquals(listOf(young), items)
    }

    @Test
    fun `other entities are never removed`() {
        start()
        val stand = world.spawnEntity(here, EntityType.ARMOR_STAND)
        server.tick(200)
        cleanClick()
        assertTrue(stand in world.entities)
    }
}
