package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Bukkit
import org.bukkit.block.Barrel
import org.bukkit.block.Chest
import org.bukkit.block.Hopper
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryMoveItemEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Replaces vanilla's one-item hopper move between two plain block containers with a move of up
 * to items-per-transfer of that item. Registers itself as a listener on construction; stop()
 * unregisters it.
 */
class HopperOptimizer(private val plugin: ServerBoosterPlugin) : Listener {

    private val itemsPerTransfer = plugin.configManager.file("config_hopper_optimizer.yml").getInt("items-per-transfer", 8)

    /** Sources being moved from right now: a second move from one is refused. */
    private val moving: MutableSet<Inventory> = ConcurrentHashMap.newKeySet()

    /** Total items moved in bulk since start, for the web dashboard's hopper activity. */
    val movedItems = java.util.concurrent.atomic.AtomicLong()

    init {
        Bukkit.getPluginManager().registerEvents(this, plugin)
    }

    fun stop() {
        HandlerList.unregisterAll(this)
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onInventoryMoveItem(event: InventoryMoveItemEvent) {
        // Composters, minecarts and other special holders keep their own rules: left to vanilla.
        if (!isPlainContainer(event.source.holder) || !isPlainContainer(event.destination.holder)) return
        // Vanilla's own move is cancelled either way, so it never runs next to this one.
        event.isCancelled = true
        val source = event.source
        if (!moving.add(source)) return
        try {
            val item = event.item.clone().also { it.amount = itemsPerTransfer }
            item.amount -= source.removeItem(item.clone()).values.sumOf { it.amount }
            // What the destination has no room for goes back to the source, so nothing is lost.
            val left = event.destination.addItem(item.clone()).values.sumOf { it.amount }
            if (left > 0) source.addItem(item.clone().also { it.amount = left })
            movedItems.addAndGet((item.amount - left).toLong())
        } finally {
            moving.remove(source)
        }
    }

    private fun isPlainContainer(holder: InventoryHolder?) = holder is Chest || holder is Barrel || holder is Hopper
}
