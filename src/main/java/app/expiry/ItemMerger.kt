package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.NamespacedKey
import org.bukkit.entity.Item
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.event.entity.ItemSpawnEvent
import org.bukkit.persistence.PersistentDataType

/**
 * Merges dropped items of one kind into one entity. The true count lives in the entity's
 * persistent data, since an item stack cannot hold more than its stack size; the name shows it.
 * Registers itself as a listener on construction; stop() unregisters it.
 */
class ItemMerger(private val plugin: ServerBoosterPlugin) : Listener {

    private val countKey = NamespacedKey(plugin, "merged_count")
    private val radius = plugin.configManager.file("config_holo.yml").getDouble("radius", 3.0)

    init {
        Bukkit.getPluginManager().registerEvents(this, plugin)
    }

    fun stop() {
        HandlerList.unregisterAll(this)
    }

    /** A new drop joins the nearest similar item in range and never enters the world itself. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onItemSpawn(event: ItemSpawnEvent) {
        val item = event.entity
        val location = item.location
        val target = item.world.getEntitiesByClass(Item::class.java)
            .filter { it.itemStack.isSimilar(item.itemStack) && it.location.distanceSquared(location) <= radius * radius }
            .minByOrNull { it.location.distanceSquared(location) } ?: return
        setCount(target, countOf(target) + countOf(item))
        // The pile holds items as young as this drop, so it takes the drop's age (at least 1 tick).
        target.ticksLived = maxOf(1, item.ticksLived)
        event.isCancelled = true
    }

    /**
     * A vanilla pickup would take only the one stack the entity holds and lose the rest of the
     * count, so merged items are always picked up here. ignoreCancelled: a pickup that a region
     * plugin denied stays denied.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPickup(event: EntityPickupItemEvent) {
        val item = event.item
        val count = item.persistentDataContainer.get(countKey, PersistentDataType.INTEGER) ?: return
        event.isCancelled = true
        // Only a player's inventory can take more than one stack.
        val player = event.entity as? Player ?: return
        val left = player.inventory.addItem(*stacksOf(item, count)).values.sumOf { it.amount }
        if (left == 0) item.remove() else setCount(item, left)
    }

    /** Turns every merged entity in all loaded worlds back into vanilla stacks at the same place. */
    fun revertAll(): Int {
        // Unregistered first, or the dropped stacks would merge straight back.
        stop()
        var reverted = 0
        for (world in Bukkit.getWorlds()) {
            for (item in world.getEntitiesByClass(Item::class.java)) {
                val count = item.persistentDataContainer.get(countKey, PersistentDataType.INTEGER) ?: continue
                item.remove()
                stacksOf(item, count).forEach { world.dropItem(item.location, it) }
                reverted++
            }
        }
        return reverted
    }

    private fun countOf(item: Item) =
        item.persistentDataContainer.get(countKey, PersistentDataType.INTEGER) ?: item.itemStack.amount

    private fun setCount(item: Item, count: Int) {
        item.persistentDataContainer.set(countKey, PersistentDataType.INTEGER, count)
        val stack = item.itemStack
        stack.amount = minOf(count, stack.type.maxStackSize)
        item.itemStack = stack
        val name = stack.type.name.lowercase().split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
        item.customName = ChatColor.translateAlternateColorCodes('&', "&f$name &ex$count")
        item.isCustomNameVisible = true
    }

    /** [count] of the item's kind as stacks of at most its stack size. */
    private fun stacksOf(item: Item, count: Int) = (0 until count step item.itemStack.type.maxStackSize)
        .map { done -> item.itemStack.clone().also { it.amount = minOf(it.type.maxStackSize, count - done) } }
        .toTypedArray()
}
