// Stand-in for the Bukkit API's hopper minecart, written from the plugin's calls: not the real
// server. An entity that holds a hopper's five slots.
package org.bukkit.entity

import org.bukkit.Location
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class HopperMinecart(location: Location) : Entity(location, EntityType.HOPPER_MINECART), InventoryHolder {
    private val contents = Inventory(this, 5)
    override fun getInventory() = contents
}
