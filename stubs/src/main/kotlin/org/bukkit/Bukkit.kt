// Stand-in for the Bukkit API, written from the plugin's calls: not the real server. Every static
// call goes to the one StandInServer (host/StandInServer.kt) that the host or a test created.
package org.bukkit

import host.StandInServer
import org.bukkit.command.CommandSender
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.profile.PlayerProfile
import java.util.UUID

object Bukkit {
    @JvmStatic lateinit var server: StandInServer

    @JvmStatic fun getPluginManager() = server.pluginManager
    @JvmStatic fun getScheduler() = server.scheduler
    @JvmStatic fun getOnlinePlayers(): Collection<Player> = server.players.toList()
    @JvmStatic fun getWorlds(): List<World> = server.worlds.toList()
    @JvmStatic fun getEntity(uuid: UUID): Entity? =
        server.worlds.firstNotNullOfOrNull { w -> w.entities.firstOrNull { it.uniqueId == uuid } }
    @JvmStatic fun getPlayer(uuid: UUID): Player? = server.players.firstOrNull { it.uniqueId == uuid }
    @JvmStatic fun createInventory(holder: InventoryHolder?, size: Int, title: String) = Inventory(holder, size, title)
    @JvmStatic fun getBukkitVersion() = server.bukkitVersion
    @JvmStatic fun isPrimaryThread() = Thread.currentThread() === server.mainThread
    @JvmStatic fun getCurrentTick() = server.currentTick
    @JvmStatic fun getTPS(): DoubleArray = server.tps
    @JvmStatic fun getViewDistance() = server.viewDistance
    @JvmStatic fun dispatchCommand(sender: CommandSender, commandLine: String) = server.dispatchCommand(sender, commandLine)
    @JvmStatic fun getConsoleSender() = server.console
    @JvmStatic fun createPlayerProfile(uuid: UUID?, name: String?) = PlayerProfile(uuid, name)
}

object ChatColor {
    @JvmStatic
    fun translateAlternateColorCodes(altChar: Char, text: String): String {
        val chars = text.toCharArray()
        for (i in 0 until chars.size - 1) {
            if (chars[i] == altChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00A7'
                chars[i + 1] = chars[i + 1].lowercaseChar()
            }
        }
        return String(chars)
    }
}

enum class Material(val maxStackSize: Int = 64) {
    AIR, GRAY_STAINED_GLASS_PANE, NETHER_STAR, PLAYER_HEAD, LEAD, BARRIER, BOOK, ARROW, HOPPER,
    ELYTRA(1), TRIDENT(1), FIREWORK_ROCKET,
    COBBLESTONE, DIRT, PISTON, STICKY_PISTON, STONE
}

enum class Sound {
    ITEM_BOOK_PAGE_TURN, UI_BUTTON_CLICK, BLOCK_NOTE_BLOCK_PLING, BLOCK_NOTE_BLOCK_BASS,
    ENTITY_VILLAGER_NO, ENTITY_PLAYER_LEVELUP, ENTITY_ITEM_PICKUP
}

enum class Particle { ANGRY_VILLAGER }

data class NamespacedKey(val namespace: String, val key: String) {
    /**
     * Both parts are lowercased as in Bukkit, but nothing is checked here; Bukkit's NamespacedKey
     * throws IllegalArgumentException for characters outside its allowed set, while this stub
     * accepts any.
     */
    constructor(plugin: org.bukkit.plugin.Plugin, key: String) : this(plugin.name.lowercase(), key.lowercase())
    override fun toString() = "$namespace:$key"
}
