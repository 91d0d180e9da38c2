// Stand-in for the Bukkit API's villager trade, written from the plugin's calls: not the real server.
package org.bukkit.inventory

/** A trade that can be used [maxUses] times until the villager restocks it. */
class MerchantRecipe(val result: ItemStack, val maxUses: Int) {
    var uses = 0
}
