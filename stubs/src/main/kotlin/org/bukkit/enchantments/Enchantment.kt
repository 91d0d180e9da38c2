// Stand-in for the Bukkit API's Enchantment, written from the plugin's calls: not the real server.
package org.bukkit.enchantments

class Enchantment private constructor(val key: String) {
    companion object {
        @JvmField val RIPTIDE = Enchantment("riptide")
    }
}
