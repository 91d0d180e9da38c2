/*
 * Bukkit entry point that wires the plugin together. onEnable publishes the instance to the
 * companion, loads the config files, then builds the messages, AI controller, listeners and module
 * manager, and starts the modules the files switch on. The nullable module fields stay null until
 * something assigns them; the entity limiter test expects entityLimiter to be null again once that
 * module is switched off. /sb either reloads or opens the menu. reload and onDisable both go
 * through moduleManager, so it and configManager must be set before either can run.
 */
package dev.symetia.serverbooster

import app.expiry.AiController
import app.expiry.AiRestoreListener
import app.expiry.BlockPhysicsLagDetector
import app.expiry.ChunkBlockLimiter
import app.expiry.ChunkPacketThrottler
import app.expiry.ConfigManager
import app.expiry.EntityLimiter
import app.expiry.HopperOptimizer
import app.expiry.IdleChunkUnloader
import app.expiry.ItemMerger
import app.expiry.MenuListener
import app.expiry.Messages
import app.expiry.ModuleManager
import app.expiry.RedstoneLimiter
import app.expiry.TpsCommandRunner
import app.expiry.VillagerOptimizer
import dev.symetia.serverbooster.optimizer.EntityOptimizer
import dev.symetia.serverbooster.optimizer.GroundItemCleaner
import dev.symetia.serverbooster.web.WebServer
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class ServerBoosterPlugin : JavaPlugin() {

    /**
     * Static access to the single enabled instance. Both functions throw
     * UninitializedPropertyAccessException if called before onEnable sets plugin. debug also needs
     * configManager, which onEnable assigns one line later.
     */
    companion object DebugLogger {
        private lateinit var plugin: ServerBoosterPlugin

        fun instance(): ServerBoosterPlugin = plugin

        /** Logged only while config.yml has `debug: true`. */
        fun debug(message: String) {
            // The flag is read through configManager on every call rather than cached here.
            if (plugin.configManager.generalSettings.debug) plugin.logger.info("[Debug] $message")
        }
    }

    /** Folia runs regions on their own threads; Scheduler and the modules ask this. */
    val isFolia = runCatching { Class.forName("io.papermc.paper.threadedregions.RegionizedServer") }.isSuccess

    /**
     * Assigned in onEnable; reading any of these earlier throws, as lateinit does.
     */
    lateinit var configManager: ConfigManager
    lateinit var messages: Messages
    lateinit var moduleManager: ModuleManager
    lateinit var aiController: AiController
    lateinit var menuListener: MenuListener
    /**
     * Nullable, so callers such as EntityOptimizer reach it with a safe call.
     */
    var aiRestoreListener: AiRestoreListener? = null

    /** The entity optimizer's settings while it runs, else null. */
    var loadedConfig: YamlConfiguration? = null

    var entityLimiter: EntityLimiter? = null
    var entityOptimizer: EntityOptimizer? = null
    var itemMerger: ItemMerger? = null
    var chunkPacketThrottler: ChunkPacketThrottler? = null
    var idleChunkUnloader: IdleChunkUnloader? = null
    var blockPhysicsLagDetector: BlockPhysicsLagDetector? = null
    var chunkBlockLimiter: ChunkBlockLimiter? = null
    var villagerOptimizer: VillagerOptimizer? = null
    var hopperOptimizer: HopperOptimizer? = null
    var redstoneLimiter: RedstoneLimiter? = null
    var tpsCommandRunner: TpsCommandRunner? = null
    var groundItemCleaner: GroundItemCleaner? = null
    var webServer: WebServer? = null

    /**
     * The order matters. plugin is set first so DebugLogger works, and the config loads before
     * anything that reads settings. Both listeners are registered before any module starts, and
     * the command executor is attached last.
     */
    override fun onEnable() {
        plugin = this
        configManager = ConfigManager(this)
        configManager.load()
        messages = Messages(this)
        aiController = AiController(this)
        aiRestoreListener = AiRestoreListener(this).also { it.register() }
        menuListener = MenuListener(this).also { it.register() }
        moduleManager = ModuleManager(this)
        moduleManager.enableConfiguredModules()
        // getCommand returns null when plugin.yml declares no sb command; the safe call then skips
        // the executor instead of failing enable.
        getCommand("sb")?.setExecutor(this)
    }

    /**
     * Menus are closed first, while the modules they display are still running.
     */
    override fun onDisable() {
        menuListener.closeAllMenus()
        moduleManager.disableModules()
    }

    /** The server's TPS over the last minute. */
    fun currentTps(): Double = Bukkit.getTPS()[0]

    /** Re-reads every config file and the messages, then restarts the modules as their files say. */
    fun reload() {
        // As a toggle does: a running module now off in its file gets its onDisable (holograms turn piles back into stacks).
        moduleManager.modules.filter { it.isRunning() && !moduleManager.isEnabledInConfig(it) }.forEach { it.onDisable?.invoke() }
        // Every module stops before the files are re-read. enableConfiguredModules then starts
        // only those the new files switch on, so a module that stays on comes back with fresh
        // settings.
        moduleManager.disableModules()
        configManager.load()
        messages.reload()
        moduleManager.enableConfiguredModules()
    }

    /**
     * The permission check comes first, so without serverbooster.gui neither reload nor the menu
     * is reachable. firstOrNull gives null for a bare /sb, and Kotlin's String?.equals returns
     * false for a null receiver, so that case falls through to the menu. Returning true on every
     * path keeps Bukkit from printing the usage line.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (!sender.hasPermission("serverbooster.gui")) {
            sender.sendMessage(colorize("&cYou do not have permission to use this command."))
        } else if (args.firstOrNull().equals("reload", ignoreCase = true)) {
            reload()
            sender.sendMessage(colorize("&8[&bServerBooster&8] &fConfiguration reloaded."))
        } else if (sender is Player) {
            menuListener.openMenu(sender)
        } else {
            // Console senders with any argument other than reload end here; this text is sent
            // without colour translation.
            sender.sendMessage("The menu needs a player. Use /sb reload from the console.")
        }
        return true
    }

    /**
     * Turns & codes into Minecraft's section-sign codes, so "&c" makes the text after it red.
     */
    private fun colorize(text: String) = ChatColor.translateAlternateColorCodes('&', text)
}
