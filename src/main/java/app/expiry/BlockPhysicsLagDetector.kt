/*
 * Applies item cooldowns to players gliding with an elytra in the configured worlds: a trident
 * cooldown after a Riptide launch during a storm, and a firework-rocket cooldown after a rocket is
 * used. The instance registers itself as a listener when constructed, and shutdown undoes that and
 * drops its state. Settings and the world list are read from the plugin's config on every access,
 * so each event sees the current values. A per-player timestamp map limits rocket handling to once
 * per 100 ms and is pruned when a player quits.
 */
package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.enchantments.Enchantment
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRiptideEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack

class BlockPhysicsLagDetector(private val plugin: ServerBoosterPlugin) : Listener {
    
    private val settings: ChunkOptimizerConfig
        get() = plugin.configManager.chunkOptimizerConfig
    
    private val enabledWorlds: Set<String>
        get() = settings.worlds().toSet()
    /**
     * Last accepted rocket click per player, in epoch milliseconds, compared against
     * cooldownMillis.
     */
    private val cooldowns = ConcurrentHashMap<UUID, Long>()
    private val cooldownMillis = 100L
    
    init {
        Bukkit.getPluginManager().registerEvents(this, plugin)
        plugin.logger.info("Elytra Optimizer enabled for worlds: ${enabledWorlds.joinToString(", ")}")
    }
    
    fun shutdown() {
        HandlerList.unregisterAll(this)
        cooldowns.clear()
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    fun onPlayerQuit(event: PlayerQuitEvent) {
        cooldowns.remove(event.player.uniqueId)
    }
    
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onRiptide(event: PlayerRiptideEvent) {
        // Every condition must hold: the feature is on, the world has a storm, the player is
        // gliding in an enabled world, wears an elytra and holds a Riptide trident in either hand.
        if (!settings.riptide().enabled()) return
        
        val player = event.player
        val world = player.world
        
        if (!world.hasStorm()) return
        if (!player.isGliding) return
        if (player.world.name !in enabledWorlds) return
        
        val inv = player.inventory
        val chestplate = inv.chestplate ?: return
        if (chestplate.type != Material.ELYTRA) return
        
        val mainHand = inv.itemInMainHand
        val offHand = inv.itemInOffHand
        
        val usingRiptide = hasRiptideTrident(mainHand) || hasRiptideTrident(offHand)
        if (!usingRiptide) return
        
        // A trident cooldown that is already running is left as is, so repeated launches do not
        // extend it.
        if (player.getCooldown(Material.TRIDENT) > 0) return
        
        player.setCooldown(Material.TRIDENT, settings.riptide().cooldownTicks())
        
        if (settings.debug()) {
            plugin.logger.info("Riptide cooldown applied to ${player.name} (${settings.riptide().cooldownTicks()} ticks)")
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPlayerInteract(event: PlayerInteractEvent) {
        if (!settings.firework().enabled()) return
        
        // Only main-hand right clicks with a rocket count; the separate off-hand interaction event
        // is ignored here.
        if (event.action != Action.RIGHT_CLICK_AIR && event.action != Action.RIGHT_CLICK_BLOCK) return
        
        if (event.hand != EquipmentSlot.HAND) return
        if (!event.hasItem()) return
        
        val player = event.player
        val item = event.item ?: return
        
        if (item.type != Material.FIREWORK_ROCKET) return
        
        if (!player.isGliding) return
        if (player.world.name !in enabledWorlds) return
        
        val chestplate = player.inventory.chestplate ?: return
        if (chestplate.type != Material.ELYTRA) return
        
        val currentTime = System.currentTimeMillis()
        // A player with no entry reads 0, so the first click always passes; a click at 1050 ms
        // after one accepted at 1000 ms gives 50 < 100 and returns without touching the event.
        val lastUse = cooldowns[player.uniqueId] ?: 0L
        if (currentTime - lastUse < cooldownMillis) return
        
        // While the vanilla rocket cooldown runs, use of the item is denied; this check comes
        // after the 100 ms limit, so a click inside that window returns earlier without being
        // denied.
        if (player.getCooldown(Material.FIREWORK_ROCKET) > 0) {
            event.useItemInHand = org.bukkit.event.Event.Result.DENY
            if (settings.debug()) {
                plugin.logger.info("Firework denied for ${player.name} (on cooldown)")
            }
            return
        }
        
        cooldowns[player.uniqueId] = currentTime
        
        val playerUUID = player.uniqueId
        val cooldownTicks = settings.firework().cooldownTicks()
        // The UUID and tick count are captured now, and the cooldown is set one tick later outside
        // this handler; the delayed call looks the player up again and stops if they have left.
        Scheduler.runSyncDelayed(1L, Runnable {
            applyFireworkCooldown(playerUUID, cooldownTicks)
        })
    }
    
    /**
     * Returns true only for a trident whose meta carries Riptide; hasItemMeta is checked before
     * the meta is read.
     */
    private fun hasRiptideTrident(item: ItemStack?): Boolean {
        if (item == null) return false
        if (item.type != Material.TRIDENT) return false
        if (!item.hasItemMeta()) return false
        
        val meta = item.itemMeta ?: return false
        return meta.hasEnchant(Enchantment.RIPTIDE)
    }
    
    private fun applyFireworkCooldown(playerUUID: UUID, ticks: Int) {
        val player = Bukkit.getPlayer(playerUUID) ?: return
        if (!player.isOnline) return
        
        player.setCooldown(Material.FIREWORK_ROCKET, ticks)
        
        if (settings.debug()) {
            plugin.logger.info("Firework cooldown applied to ${player.name} (${ticks} ticks)")
        }
    }
    
}
