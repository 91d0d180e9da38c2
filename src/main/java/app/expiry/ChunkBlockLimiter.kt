package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Chunk
import org.bukkit.Material
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockPlaceEvent

/**
 * Refuses a placement that would put more blocks of a listed material into one chunk than
 * chunk_block_limits.yml allows. Registers itself as a listener on construction; stop()
 * unregisters it.
 */
class ChunkBlockLimiter(private val plugin: ServerBoosterPlugin) : Listener {

    private val config = plugin.configManager.file("chunk_block_limits.yml")

    /** Names the server does not know as a material are skipped. */
    private val limits: Map<Material, Int> =
        config.getConfigurationSection("limits")?.getKeys(false).orEmpty().mapNotNull { name ->
            runCatching { Material.valueOf(name.uppercase()) }.getOrNull()?.let { it to config.getInt("limits.$name") }
        }.toMap()

    private val message = config.getString("message", "&cThis chunk already holds the limit of {limit} {block}.")!!

    init {
        Bukkit.getPluginManager().registerEvents(this, plugin)
    }

    fun stop() {
        HandlerList.unregisterAll(this)
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onBlockPlace(event: BlockPlaceEvent) {
        val type = event.block.type
        val limit = limits[type] ?: return
        // The placed block is already in the chunk when the event fires, so it counts itself.
        if (count(event.block.chunk, type) <= limit) return
        event.isCancelled = true
        event.player.sendMessage(
            ChatColor.translateAlternateColorCodes('&', message)
                .replace("{limit}", limit.toString())
                .replace("{block}", type.name.lowercase().replace('_', ' '))
        )
    }

    /** Every block of the chunk is looked at: pistons and the like hold no tile entity to count by. */
    private fun count(chunk: Chunk, type: Material): Int {
        var count = 0
        for (x in 0..15) for (z in 0..15) for (y in chunk.world.minHeight until chunk.world.maxHeight) {
            if (chunk.getBlock(x, y, z).type == type) count++
        }
        return count
    }
}
