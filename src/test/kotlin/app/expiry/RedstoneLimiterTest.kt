/*
 * Feeds redstone updates with a budget of 10 a second and a 200 ms hold: the 11th update in a
 * second is held at its old power while a chunk far away is untouched. After the hold, updates
 * pass again, and the chunks are ranked and logged by update count.
 */
package app.expiry

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RedstoneLimiterTest : PluginHarness() {
    @Test
    fun `a clock past its budget is held until the timeout, a quiet chunk never, busiest reported first`() {
        start("config_redstone_limiter.yml" to "enabled: true\nmax-updates-per-second: 10\nthrottle-timeout-ms: 200\nreport-interval-seconds: 1\n")
        val clock = world.getBlockAt(0, 64, 0)
        val lamp = world.getBlockAt(40, 64, 40)
        // Even indices send 15 and odd send 0, so the tenth update leaves 0; the held 11th must
        // keep it at 0 instead of 15.
        repeat(10) { server.updateRedstone(clock, if (it % 2 == 0) 15 else 0) }
        assertEquals(0, clock.blockPower)
        server.updateRedstone(clock, 15) // the 11th update in a second: held
        assertEquals(0, clock.blockPower)
        server.updateRedstone(lamp, 15)
        assertEquals(15, lamp.blockPower)

        Thread.sleep(250)
        server.tick(20)
        server.updateRedstone(clock, 15)
        assertEquals(15, clock.blockPower)
        // The clock's chunk counts all 12 updates, the held one too; block 40,40 lies in chunk 2,2
        // since 40 / 16 = 2. The log line was written earlier, at 11.
        assertEquals(listOf(clock.chunk.chunkKey to 12, lamp.chunk.chunkKey to 1), plugin.redstoneLimiter!!.topChunks(5))
        assertTrue(logs.any { it.startsWith("Busiest redstone chunks: 0,0 (11), 2,2 (1)") }, "$logs")
    }
}
