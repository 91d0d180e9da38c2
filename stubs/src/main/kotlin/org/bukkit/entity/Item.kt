// Stand-in for the Bukkit API's dropped item entity, written from the plugin's calls: not the real
// server. World.dropItem creates it.
package org.bukkit.entity

import org.bukkit.Location
import org.bukkit.inventory.ItemStack

class Item(location: Location, var itemStack: ItemStack) : Entity(location, EntityType.ITEM)
