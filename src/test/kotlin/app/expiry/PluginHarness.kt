package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import host.StandInServer
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.inventory.InventoryClickEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** Starts the plugin the way the stand-in host does: from plugin.yml, on the test class path. */
abstract class PluginHarness(private val version: String = "1.21.4-R0.1-SNAPSHOT") {
    @TempDir
    lateinit var serverDir: File
    lateinit var server: StandInServer
    lateinit var plugin: ServerBoosterPlugin
    lateinit var world: World
    /**
     * Only each record's raw message is kept, unformatted; publish locks the list because records
     * can arrive from any thread.
     */
    val logs = mutableListOf<String>()
    private val logger = Logger.getLogger("ServerBooster")
    private val capture = object : Handler() {
        override fun publish(record: LogRecord) { synchronized(logs) { logs += record.message } }
        override fun flush() {}
        override fun close() {}
    }

    val dataFolder get() = File(serverDir, "plugins/ServerBooster")

    /** Enables the plugin; [files] (name to YAML text) are written first, in place of the defaults. */
    fun start(vararg files: Pair<String, String>): ServerBoosterPlugin {
        // Parent folders are made because the data folder does not exist before the plugin first
        // runs, and names such as lang/en.yml need their subfolder.
        for ((name, text) in files) File(dataFolder, name).apply { parentFile.mkdirs() }.writeText(text)
        server = StandInServer(version)
        world = server.createWorld("world")
        // Hooked before loading so that messages logged during onEnable reach logs.
        logger.addHandler(capture)
        plugin = server.loadPlugin(javaClass.classLoader, File(serverDir, "plugins")) as ServerBoosterPlugin
        return plugin
    }

    @AfterEach
    fun stopServer() {
        // A test that fails before start() has no server, and touching the lateinit would throw.
        if (::server.isInitialized) server.disablePlugins()
        logger.removeHandler(capture)
    }

    fun player(name: String = "Steve", x: Double = 0.0, z: Double = 0.0, admin: Boolean = true): Player =
        server.addPlayer(name, Location(world, x, 64.0, z)).also { if (admin) it.permissions += "serverbooster.gui" }

    fun <T : Event> call(event: T): T = event.also { server.pluginManager.callEvent(it) }

    fun click(player: Player, slot: Int) = call(InventoryClickEvent(player.openInventory, slot))

    /**
     * Removes each § and the one character after it, so "§aOn" becomes "On".
     */
    fun plain(text: String) = text.replace(Regex("\u00A7."), "")
}
