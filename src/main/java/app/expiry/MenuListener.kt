/*
 * Guards the module menu. Every click or drag whose top inventory is held by a ModuleMenu is
 * cancelled. A click on slots 0 to 53 that maps to an action is then dispatched, but only after a
 * permission check and a per-player cooldown. Toggle, AI restore, cleanup and reload handlers mark
 * the player busy in a shared set, do their work in Scheduler.run, clear the mark in a finally
 * block, and most then refresh the menu if that same instance is still open. Cooldown and busy
 * state are per-UUID, and they are dropped on menu close, on quit, or by unregister. Events only
 * arrive after register.
 */
package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import dev.symetia.serverbooster.optimizer.GroundItemCleaner
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Sound
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.player.PlayerQuitEvent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Handles all GUI events of the module menu.
 */
class MenuListener(private val plugin: ServerBoosterPlugin) : Listener {

    /**
     * Last accepted click time per player in epoch millis, read and written only by checkCooldown.
     */
    private val lastClickTimes = ConcurrentHashMap<UUID, Long>()
    /**
     * Players with an action still in flight; a concurrent set because entries are added on click
     * and removed inside Scheduler.run callbacks.
     */
    private val busyPlayers = ConcurrentHashMap.newKeySet<UUID>()

    fun register() {
        Bukkit.getPluginManager().registerEvents(this, plugin)
    }

    fun unregister() {
        HandlerList.unregisterAll(this)
        // Clearing here means the finally blocks of tasks still running afterwards remove an
        // already absent key, which is a no-op.
        lastClickTimes.clear()
        busyPlayers.clear()
    }

    fun closeAllMenus() {
        for (player in Bukkit.getOnlinePlayers()) {
            // Only views whose top inventory holder is a ModuleMenu are closed; runCatching stops
            // one failing close from ending the loop.
            if (player.openInventory.topInventory.holder is ModuleMenu) {
                runCatching { player.closeInventory() }
            }
        }
    }

    fun openMenu(player: Player, page: Int = 0) {
        // Each call builds a new ModuleMenu, and refreshMenu compares by identity, so switching
        // pages yields a different instance that old tasks will not refresh.
        val menu = ModuleMenu(plugin, page)
        menu.refresh()
        player.openInventory(menu.inventory)
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInventoryClick(event: InventoryClickEvent) {
        val holder = event.view.topInventory.holder as? ModuleMenu ?: return
        // Cancelling comes before every other check, so clicks from non-players, clicks outside
        // the top grid and clicks without permission still move nothing.
        event.isCancelled = true
        event.result = Event.Result.DENY

        val player = event.whoClicked as? Player ?: return
        val rawSlot = event.rawSlot
        // Raw slots 0 to 53 cover a 54-slot top inventory; clicks in the player's own inventory
        // below stay cancelled but do nothing else.
        if (rawSlot !in 0 until 54) return

        if (!player.hasPermission("serverbooster.gui")) {
            player.closeInventory()
            player.sendMessage(colorize("&cYou no longer have permission to use this menu."))
            return
        }

        // Slots without an action return before checkCooldown, so they neither start nor reset the
        // cooldown.
        val action = holder.getAction(rawSlot) ?: return
        if (!checkCooldown(player)) return
        handleAction(player, holder, action)
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInventoryDrag(event: InventoryDragEvent) {
        // The test is on the view rather than the dragged slots, so even drags confined to the
        // player's own inventory are blocked while the menu is open.
        if (event.view.topInventory.holder !is ModuleMenu) return
        event.isCancelled = true
        event.result = Event.Result.DENY
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onInventoryClose(event: InventoryCloseEvent) {
        if (event.view.topInventory.holder !is ModuleMenu) return
        val uuid = event.player.uniqueId
        // Closing the menu resets the cooldown and drops the busy mark, so after reopening a new
        // action may start while an old task is still running.
        lastClickTimes.remove(uuid)
        busyPlayers.remove(uuid)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        // Runs for every quitting player, menu open or not, so no per-player state outlives the
        // session.
        val uuid = event.player.uniqueId
        lastClickTimes.remove(uuid)
        busyPlayers.remove(uuid)
    }

    /**
     * Spam shield - busy players and clicks within 250 ms are ignored silently.
     */
    private fun checkCooldown(player: Player): Boolean {
        val uuid = player.uniqueId
        val now = System.currentTimeMillis()
        // The busy check comes before the timestamp update, so clicks while busy do not push the
        // cooldown forward.
        if (busyPlayers.contains(uuid)) return false
        val last = lastClickTimes[uuid] ?: 0L
        // Example: accepted at 1000, a click at 1200 gives 200 < 250 and is dropped without
        // recording; one at 1250 passes and records 1250. A first click compares against 0 and
        // passes.
        if (now - last < 250L) return false
        lastClickTimes[uuid] = now
        return true
    }

    /**
     * Dispatches a validated menu click.
     */
    private fun handleAction(player: Player, menu: ModuleMenu, action: MenuAction) {
        when (action) {
            is MenuAction.ToggleModule -> toggleModule(player, menu, action.moduleId)
            is MenuAction.OpenPage -> {
                // Page changes and closing are deferred through Scheduler.runSync instead of
                // happening inside the click event; the sound plays at once.
                Scheduler.runSync { openMenu(player, action.page) }
                playSound(player, Sound.ITEM_BOOK_PAGE_TURN)
            }
            is MenuAction.RestoreAi -> restoreVanillaAi(player, menu)
            is MenuAction.CleanGround -> cleanGroundItems(player, menu)
            is MenuAction.Reload -> reloadConfig(player)
            is MenuAction.Close -> {
                Scheduler.runSync { player.closeInventory() }
                playSound(player, Sound.UI_BUTTON_CLICK)
            }
        }
    }

    /**
     * Toggles the requested module through the scheduler, then reflects the
     * new state in the menu and chat.
     */
    private fun toggleModule(player: Player, menu: ModuleMenu, moduleId: String) {
        // An unknown module id returns before the busy mark is taken, with no message.
        val module = plugin.moduleManager.findModule(moduleId) ?: return
        val uuid = player.uniqueId
        // add returns false when the player is already busy, so a second action during a running
        // one is dropped.
        if (!busyPlayers.add(uuid)) return

        Scheduler.run {
            try {
                when (val result = plugin.moduleManager.toggleModule(moduleId)) {
                    is ToggleResult.Success -> {
                        val state = if (result.enabled) "&aenabled" else "&cdisabled"
                        player.sendMessage(colorize("&8[&bServerBooster&8] &f${module.name} &7is now $state&7."))
                        // The extra note appears only when entity_optimizer ends up disabled.
                        if (module.id == "entity_optimizer" && !result.enabled) {
                            player.sendMessage(colorize("&7Vanilla mob AI has been restored on all loaded worlds."))
                        }
                        playSound(
                            player,
                            if (result.enabled) Sound.BLOCK_NOTE_BLOCK_PLING
                            else Sound.BLOCK_NOTE_BLOCK_BASS,
                        )
                    }
                    is ToggleResult.Refused -> {
                        player.sendMessage(
                            colorize("&8[&bServerBooster&8] &c${module.name} cannot run here: &7${result.reason}"),
                        )
                        playSound(player, Sound.ENTITY_VILLAGER_NO)
                    }
                    is ToggleResult.Failed -> {
                        player.sendMessage(
                            colorize("&8[&bServerBooster&8] &cFailed to toggle ${module.name}: &7${result.reason}"),
                        )
                        playSound(player, Sound.ENTITY_VILLAGER_NO)
                    }
                    is ToggleResult.ToggleNotFound -> {
                        // Unlike the other three results, this branch plays no sound.
                        player.sendMessage(colorize("&8[&bServerBooster&8] &cUnknown module."))
                    }
                }
            } finally {
                // Runs even if toggleModule throws; that exception is not caught here, unlike in
                // cleanGroundItems and reloadConfig.
                busyPlayers.remove(uuid)
                refreshMenu(player, menu)
            }
        }
    }

    /**
     * Restores vanilla AI on frozen entities, through the optimizer
     * when present or the AI restore listener otherwise.
     */
    private fun restoreVanillaAi(player: Player, menu: ModuleMenu) {
        val uuid = player.uniqueId
        if (!busyPlayers.add(uuid)) return
        Scheduler.run {
            try {
                // Uses the optimizer's count when entityOptimizer is non-null, otherwise the
                // listener's, and 0 when both are null.
                val restored = plugin.entityOptimizer?.restoreAll()
                    ?: plugin.aiRestoreListener?.restoreAllWorlds() ?: 0
                if (restored > 0) {
                    player.sendMessage(colorize("&8[&bServerBooster&8] &fRestored vanilla AI on &a$restored &fentities."))
                } else {
                    player.sendMessage(colorize("&8[&bServerBooster&8] &7No ServerBooster-frozen entities found."))
                    player.sendMessage(colorize("&8[&bServerBooster&8] &7Mobs frozen by other plugins are never touched."))
                }
                playSound(player, Sound.ENTITY_PLAYER_LEVELUP)
            } finally {
                busyPlayers.remove(uuid)
                refreshMenu(player, menu)
            }
        }
    }

    /**
     * Runs one ground item cleanup pass and reports the result.
     */
    private fun cleanGroundItems(player: Player, menu: ModuleMenu) {
        val uuid = player.uniqueId
        if (!busyPlayers.add(uuid)) return
        Scheduler.run {
            try {
                // A temporary GroundItemCleaner is built when the plugin holds none, so a pass can
                // still run.
                val cleaner = plugin.groundItemCleaner ?: GroundItemCleaner(plugin)
                val stats = GroundItemCleaner.clean(cleaner)
                val settings = plugin.configManager.cleanerSettings
                // With nothing removed, the scan breakdown is printed instead so the player sees
                // why.
                if (stats.removed > 0) {
                    player.sendMessage(colorize("&8[&bServerBooster&8] &fRemoved &a${stats.removed} &fground items."))
                } else {
                    player.sendMessage(colorize("&8[&bServerBooster&8] &7Nothing removed."))
                    player.sendMessage(colorize(
                        "&8[&bServerBooster&8] &7Scanned &f${stats.scanned}&7 - too young: &f${stats.tooYoung}&7, " +
                                "protected: &f${stats.protectedItems}&7, filtered: &f${stats.filtered}",
                    ))
                }
                // The cap notice can follow either branch above.
                if (stats.capReached) {
                    player.sendMessage(
                        colorize("&8[&bServerBooster&8] &eHit the per-run cap (&f${settings.perRunCap}&e) - click again."),
                    )
                }
                playSound(player, Sound.ENTITY_ITEM_PICKUP)
            } catch (e: Exception) {
                // e.message may be null and then prints as "null".
                player.sendMessage(colorize("&8[&bServerBooster&8] &cCleanup failed: &7${e.message}"))
            } finally {
                busyPlayers.remove(uuid)
                refreshMenu(player, menu)
            }
        }
    }

    /**
     * Reloads the configuration from the menu.
     */
    private fun reloadConfig(player: Player) {
        val uuid = player.uniqueId
        if (!busyPlayers.add(uuid)) return
        Scheduler.run {
            try {
                plugin.reload()
                player.sendMessage(colorize("&8[&bServerBooster&8] &fConfiguration reloaded."))
                playSound(player, Sound.ENTITY_PLAYER_LEVELUP)
            } catch (e: Exception) {
                player.sendMessage(colorize("&8[&bServerBooster&8] &cReload failed: &7${e.message}"))
            } finally {
                // Only the busy mark is cleared; there is no menu refresh after a reload.
                busyPlayers.remove(uuid)
            }
        }
    }

    /**
     * Refreshes an open GUI after a state-changing action completes.
     */
    private fun refreshMenu(player: Player, menu: ModuleMenu) {
        // Scheduled tasks may finish after the player left or opened another inventory; the
        // identity check refreshes only this exact menu instance.
        if (!player.isOnline) return
        if (player.openInventory.topInventory.holder !== menu) return
        menu.refresh()
        // Resends the inventory contents to the client after refresh changes them.
        player.updateInventory()
    }

    private fun playSound(player: Player, sound: Sound) {
        // Any failure playing the sound is swallowed; volume 0.6 and pitch 1.2 are fixed for every
        // sound.
        runCatching {
            player.playSound(player.location, sound, 0.6f, 1.2f)
        }
    }

    companion object {
        /**
         * Turns & codes into chat color codes, so "&cFailed" becomes red "Failed".
         */
        private fun colorize(text: String): String =
            ChatColor.translateAlternateColorCodes('&', text)
    }
}
