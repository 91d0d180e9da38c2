// Stand-in for the Bukkit API's item meta, written from the plugin's calls: not the real server.
package org.bukkit.inventory.meta

import org.bukkit.enchantments.Enchantment
import org.bukkit.profile.PlayerProfile

open class ItemMeta : Cloneable {
    private var displayName: String? = null
    var lore: List<String>? = null
    private var enchants = HashMap<Enchantment, Int>()

    fun getDisplayName() = displayName ?: ""
    fun setDisplayName(name: String?) { displayName = name }
    fun hasEnchant(enchantment: Enchantment) = enchantment in enchants
    fun addEnchant(enchantment: Enchantment, level: Int, ignoreLevelRestriction: Boolean): Boolean {
        enchants[enchantment] = level
        return true
    }

    public override fun clone(): ItemMeta = (super.clone() as ItemMeta).also { it.enchants = HashMap(enchants) }
    override fun equals(other: Any?) = other is ItemMeta && other.javaClass == javaClass &&
        other.displayName == displayName && other.lore == lore && other.enchants == enchants
    override fun hashCode() = listOf(displayName, lore, enchants).hashCode()
}

class SkullMeta : ItemMeta() {
    var ownerProfile: PlayerProfile? = null
}
