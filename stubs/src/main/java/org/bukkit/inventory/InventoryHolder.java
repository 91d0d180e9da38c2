// Stand-in for the Bukkit API type of this name, written from the plugin's calls: not the real server.
package org.bukkit.inventory;

/** Owner of an inventory; Java so that Kotlin reads getInventory() as the property `inventory`. */
public interface InventoryHolder {
    Inventory getInventory();
}
