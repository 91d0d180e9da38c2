/*
 * Exercises the entity limiter through config_entity_limiter.yml. The tests cover the per-chunk
 * and per-area caps, the breeding limit and its message, the age limit and switching off, and
 * which entity types are exempt.
 */
package app.expiry

import org.bukkit.Location
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity
import org.bukkit.event.entity.EntityBreedEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EntityLimiterTest : PluginHarness() {

    /**
     * Prepends enabled: true so each test lists only the limits it checks.
     */
    private fun limiter(settings: String) = start("config_entity_limiter.yml" to "enabled: true\n$settings")
    /**
     * The default x of 8 with z 8 puts every cow inside chunk 0,0.
     */
    private fun cow(x: Double = 8.0) = world.spawnEntity(Location(world, x, 64.0, 8.0), EntityType.COW)
    private fun cows() = world.entities.count { it.type == EntityType.COW }

    @Test
    fun `a chunk cap of 3 leaves 3 of 5 cows and a zombie still spawns`() {
        limiter("chunk-limit: 3\n")
        repeat(5) { cow() }
        assertEquals(3, cows())
        assertTrue(world.spawnEntity(Location(world, 8.0, 64.0, 8.0), EntityType.ZOMBIE).isValid)
    }

    @Test
    fun `the area cap counts mobs across a chunk border`() {
        limiter("area-limit: 3\narea-radius: 8\n")
        // x = 15 is in chunk 0 and x = 16 in chunk 1, two cows each. The area radius of 8 spans
        // the border and counts all four, so the fourth is refused.
        for (x in listOf(15.0, 15.0, 16.0, 16.0)) cow(x)
        assertEquals(3, cows())
    }

    @Test
    fun `a breed past the limit is refused and the breeder told from lang_limiter`() {
        start("config_entity_limiter.yml" to "enabled: true\nbreeding-limit: 2\n",
            "lang_limiter/en.yml" to "breeding-limit: \"&cNo more {type}: {limit} within {radius}\"\n")
        val steve = player()
        val mother = cow() as LivingEntity
        assertFalse(call(EntityBreedEvent(mother, steve)).isCancelled)
        cow()
        assertTrue(call(EntityBreedEvent(mother, steve)).isCancelled)
        // 16 is not set in the file; the placeholders render cow, the limit 2 and the limiter's
        // own radius.
        assertEquals("No more cow: 2 within 16", plain(steve.received.last()))
    }

    @Test
    fun `the age limit removes old mobs only while on, and switching off removes nothing`() {
        limiter("chunk-limit: 2\nmax-age-seconds: 1\n")
        cow()
        // max-age-seconds 1 is 20 ticks, so 100 ticks is well past it.
        server.tick(100)
        assertEquals(0, cows())
        repeat(2) { cow() }
        val steve = player()
        server.dispatchCommand(steve, "sb")
        // Slot 11 switches the limiter off, which clears plugin.entityLimiter. A third cow then
        // exceeds chunk-limit 2 and still survives 200 ticks.
        click(steve, 11)
        assertNull(plugin.entityLimiter)
        cow()
        server.tick(200)
        assertEquals(3, cows())
    }

    @Test
    fun `armor stands are neither capped nor aged out while mobs are`() {
        limiter("chunk-limit: 2\nmax-age-seconds: 10\n")
        for (type in listOf(EntityType.ARMOR_STAND, EntityType.COW, EntityType.VILLAGER)) {
            repeat(3) { world.spawnEntity(Location(world, 8.0, 64.0, 8.0), type) }
        }
        assertEquals(listOf(3, 2, 2), listOf(EntityType.ARMOR_STAND, EntityType.COW, EntityType.VILLAGER)
            .map { type -> world.entities.count { it.type == type } })
        // 300 ticks is 15 s, past the 10 s age, so both mob types go and only the three armor
        // stands remain.
        server.tick(300)
        assertEquals(listOf(EntityType.ARMOR_STAND), world.entities.map { it.type }.distinct())
    }
}
