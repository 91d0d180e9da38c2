// Stand-in for the Minecraft server (host program): not the real server. It loads a plugin from
// its plugin.yml, holds worlds and players as plain objects, runs the scheduler by tick and
// dispatches commands. Tests drive it with tick(); host/Main.kt runs it in real time.
package host

import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Item
import org.bukkit.entity.Player
import org.bukkit.event.block.BlockRedstoneEvent
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Logger

class StandInServer(val bukkitVersion: String = "1.21.4-R0.1-SNAPSHOT") {
    val logger: Logger = Logger.getLogger("Server")
    var mainThread: Thread = Thread.currentThread()
    var currentTick = 0
        private set
    /** Ticks per second over the last 1, 5 and 15 minutes; Main.kt measures it. */
    var tps = doubleArrayOf(20.0, 20.0, 20.0)
    var viewDistance = 10
    val worlds = CopyOnWriteArrayList<World>()
    val players = CopyOnWriteArrayList<Player>()
    val pluginManager = PluginManager()
    val scheduler = BukkitScheduler()
    val console = ConsoleCommandSender()
    val plugins = CopyOnWriteArrayList<JavaPlugin>()

    init {
        Bukkit.server = this
    }

    fun createWorld(name: String) = World(name).also { worlds += it }

    fun addPlayer(name: String, location: Location) = Player(name, location).also {
        players += it
        location.world.entities += it
    }

    fun tick(times: Int = 1) = repeat(times) { scheduler.runDue((++currentTick).toLong()) }

    /** A player walking over a dropped item: the pickup event, then, unless a listener cancelled it, the vanilla pickup of what fits. */
    fun pickUp(player: Player, item: Item) {
        val event = EntityPickupItemEvent(player, item)
        pluginManager.callEvent(event)
        if (event.isCancelled) return
        val left = player.inventory.addItem(item.itemStack.clone())[0]
        if (left == null) item.remove() else item.itemStack = left
    }

    /** Reads plugin.yml through [loader], creates the main class and enables it, with its data folder in [pluginsFolder]. */
    fun loadPlugin(loader: ClassLoader, pluginsFolder: File): JavaPlugin {
        val yml = loader.getResourceAsStream("plugin.yml").use { Yaml().load<Map<String, Any?>>(it) }
        val description = PluginDescriptionFile(yml["name"].toString(), yml["version"].toString(), yml["main"].toString())
        val plugin = Class.forName(description.main, true, loader).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.setup(description, File(pluginsFolder, description.name), loader, (yml["commands"] as? Map<*, *>)?.keys?.map { it.toString() } ?: emptyList())
        plugins += plugin
        logger.info("Enabling ${description.name} v${description.version}")
        plugin.onEnable()
        plugin.isEnabled = true
        return plugin
    }

    fun disablePlugins() {
        for (plugin in plugins) {
            logger.info("Disabling ${plugin.name}")
            plugin.onDisable()
            plugin.isEnabled = false
            scheduler.cancelTasks(plugin)
        }
        plugins.clear()
    }

    /** A plugin's command, or the server's own `say`. */
    fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean {
        val parts = commandLine.trim().removePrefix("/").split(' ').filter { it.isNotEmpty() }
        val label = parts.firstOrNull()?.lowercase() ?: return false
        val args = parts.drop(1).toTypedArray()
        if (label == "say") {
            val message = "[${sender.name}] ${args.joinToString(" ")}"
            players.forEach { it.sendMessage(message) }
            console.sendMessage(message)
            return true
        }
        val command = plugins.firstNotNullOfOrNull { it.getCommand(label) }
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.")
            return false
        }
        return command.execute(sender, label, args)
    }

    /** A redstone update: fires BlockRedstoneEvent, then gives the block the current its listeners left. */
    fun updateRedstone(block: Block, current: Int) {
        val event = BlockRedstoneEvent(block, block.blockPower, current)
        pluginManager.callEvent(event)
        block.blockPower = event.newCurrent
    }
}
