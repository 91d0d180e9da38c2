// Stand-in for the Bukkit API's block inventory holder, written from the plugin's calls: not the
// real server. A block with no container state of its own (a composter) has this plain holder.
package org.bukkit.inventory

open class BlockInventoryHolder(size: Int) : InventoryHolder {
    private val contents = Inventory(this, size)
    override fun getInventory() = contents
}
