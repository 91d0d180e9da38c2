// Stand-in for the Bukkit API's JavaPlugin, written from the plugin's calls: not the real server.
// The host (host/StandInServer.kt) creates the plugin's main class and then calls setup().
package org.bukkit.plugin.java

import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import java.io.File
import java.io.InputStream
import java.util.logging.Logger

abstract class JavaPlugin : Plugin, CommandExecutor {
    private lateinit var desc: PluginDescriptionFile
    private lateinit var folder: File
    private lateinit var loader: ClassLoader
    private val commands = HashMap<String, PluginCommand>()
    var isEnabled = false
        internal set

    val description get() = desc
    val dataFolder get() = folder
    override val name get() = desc.name
    /**
     * A plain Logger by name; Bukkit's plugin logger also prefixes each message with the plugin's
     * name.
     */
    val logger: Logger get() = Logger.getLogger(desc.name)

    fun setup(description: PluginDescriptionFile, dataFolder: File, classLoader: ClassLoader, commandNames: Collection<String>) {
        desc = description
        folder = dataFolder
        loader = classLoader
        for (command in commandNames) commands[command] = PluginCommand(command, this)
    }

    fun getCommand(name: String): PluginCommand? = commands[name]
    fun getResource(path: String): InputStream? = loader.getResourceAsStream(path)

    fun saveResource(path: String, replace: Boolean) {
        val input = getResource(path) ?: throw IllegalArgumentException("The embedded resource '$path' cannot be found")
        val out = File(folder, path)
        // An existing file is kept silently here; Bukkit keeps it too but logs a warning.
        if (out.exists() && !replace) return
        out.parentFile.mkdirs()
        input.use { src -> out.outputStream().use { src.copyTo(it) } }
    }

    open fun onEnable() {}
    open fun onDisable() {}
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>) = false
}
