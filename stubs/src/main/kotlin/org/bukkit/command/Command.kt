// Stand-in for the Bukkit API's commands, written from the plugin's calls: not the real server.
package org.bukkit.command

import org.bukkit.Bukkit

interface CommandSender {
    val name: String
    fun sendMessage(message: String)
    fun hasPermission(name: String): Boolean
}

/** The server console: may do everything; what it is sent is kept in [received] and logged. */
class ConsoleCommandSender : CommandSender {
    override val name = "CONSOLE"
    val received = mutableListOf<String>()
    override fun hasPermission(name: String) = true
    override fun sendMessage(message: String) {
        received += message
        Bukkit.server.logger.info(message)
    }
}

fun interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean
}

open class Command(val name: String)

class PluginCommand(name: String, private var executor: CommandExecutor) : Command(name) {
    fun setExecutor(executor: CommandExecutor) { this.executor = executor }
    fun execute(sender: CommandSender, label: String, args: Array<String>) = executor.onCommand(sender, this, label, args)
}
