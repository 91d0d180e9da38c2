/*
 * Checks the per-chunk block cap from chunk_block_limits.yml: one listed type is refused past its
 * count, other chunks and unlisted types are untouched, and the cap stops once switched off.
 */
package app.expiry

import host.placeBlock
import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChunkBlockLimiterTest : PluginHarness() {

    @Test
    fun `third hopper in a chunk is refused, next chunk and unlisted blocks are not, nothing when off`() {
        start("chunk_block_limits.yml" to "enabled: true\nlimits:\n  HOPPER: 2\n")
        val steve = player()
        fun place(x: Int, type: Material = Material.HOPPER) = server.placeBlock(steve, world.getBlockAt(x, 64, 0), type)

        // x = 0 and 1 both lie in chunk 0 (blocks 0 to 15), filling the cap of 2.
        assertTrue(place(0) && place(1))
        assertFalse(place(2))
        assertEquals(Material.AIR, world.getBlockAt(2, 64, 0).type)
        assertEquals("This chunk already holds the limit of 2 hopper.", plain(steve.received.last()))
        // x = 16 is the first block of chunk 1, which has its own count.
        assertTrue(place(16))
        assertTrue((3..5).all { place(it, Material.STONE) })

        server.dispatchCommand(steve, "sb")
        // Slot 15 switches the limiter off, after which the refused spot takes a third hopper.
        click(steve, 15)
        assertTrue(place(2))
    }
}
