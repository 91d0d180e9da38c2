/*
 * Checks that a hopper fed from a chest takes up to 8 items per move while counting them.
 * Composter and hopper-minecart moves still take a single item.
 */
package app.expiry

import host.hopperMove
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Chest
import org.bukkit.block.Hopper
import org.bukkit.entity.EntityType
import org.bukkit.entity.HopperMinecart
import org.bukkit.inventory.BlockInventoryHolder
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HopperOptimizerTest : PluginHarness() {

    /**
     * Sums cobblestone over all slots, skipping empty ones.
     */
    private fun Inventory.cobblestone() = contents.filter { it?.type == Material.COBBLESTONE }.sumOf { it!!.amount }

    @Test
    fun `hopper under a chest moves 8 at once without loss, composter and minecart stay vanilla`() {
        start()
        val chest = Chest().inventory.apply { addItem(ItemStack(Material.COBBLESTONE, 20)) }
        val hopper = Hopper().inventory
        server.hopperMove(chest, hopper, hopper)
        assertEquals(listOf(12, 8), listOf(chest.cobblestone(), hopper.cobblestone()))

        hopper.addItem(ItemStack(Material.STONE, 64 * 4), ItemStack(Material.COBBLESTONE, 52))
        // The earlier 8 plus the added 52 make 60 of 64, so only 4 more move. The running total is
        // 8 plus 4, which gives 12.
        server.hopperMove(chest, hopper, hopper) // room for 4 only
        assertEquals(listOf(8, 64), listOf(chest.cobblestone(), hopper.cobblestone()))
        assertEquals(12L, plugin.hopperOptimizer!!.movedItems.get())

        val composter = BlockInventoryHolder(1).inventory
        server.hopperMove(chest, composter, chest)
        val minecart = (world.spawnEntity(Location(world, 0.0, 60.0, 0.0), EntityType.HOPPER_MINECART) as HopperMinecart).inventory
        server.hopperMove(chest, minecart, minecart)
        // The chest drops from 8 to 6 because each of the two other moves took just one item.
        assertEquals(listOf(6, 1, 1), listOf(chest.cobblestone(), composter.cobblestone(), minecart.cobblestone()))
    }
}
