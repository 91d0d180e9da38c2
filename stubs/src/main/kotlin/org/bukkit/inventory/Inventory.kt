// Stand-in for the Bukkit API's inventories and item stacks, written from the plugin's calls: not
// the real server.
package org.bukkit.inventory

import org.bukkit.Material
import org.bukkit.entity.HumanEntity
import org.bukkit.entity.Player
import org.bukkit.inventory.meta.ItemMeta
import org.bukkit.inventory.meta.SkullMeta

open class Inventory(val holder: InventoryHolder?, val size: Int, val title: String = "") {
    private val items = arrayOfNulls<ItemStack>(size)
    val contents: Array<ItemStack?> get() = items.copyOf()

    fun getItem(index: Int) = items[index]
    fun setItem(index: Int, item: ItemStack?) { items[index] = item }
    fun clear() = items.fill(null)

    /** Fills stacks of the same item, then empty slots; gives back what did not fit. */
    fun addItem(vararg stacks: ItemStack): HashMap<Int, ItemStack> {
        val left = HashMap<Int, ItemStack>()
        stacks.forEachIndexed { index, stack ->
            var amount = stack.amount
            for (slot in items.indices.sortedBy { items[it] == null }) {
                val held = items[slot]
                if (held != null && !held.isSimilar(stack)) continue
                val put = minOf(amount, stack.maxStackSize - (held?.amount ?: 0))
                if (put <= 0) continue
                if (held == null) items[slot] = stack.clone().also { it.amount = put } else held.amount += put
                amount -= put
            }
            if (amount > 0) left[index] = stack.clone().also { it.amount = amount }
        }
        return left
    }

    /** Takes the same items from the slots in order; gives back what was not there. */
    fun removeItem(vararg stacks: ItemStack): HashMap<Int, ItemStack> {
        val left = HashMap<Int, ItemStack>()
        stacks.forEachIndexed { index, stack ->
            var amount = stack.amount
            for (slot in items.indices) {
                val held = items[slot]
                if (held == null || !held.isSimilar(stack) || amount == 0) continue
                val take = minOf(amount, held.amount)
                held.amount -= take
                if (held.amount == 0) items[slot] = null
                amount -= take
            }
            if (amount > 0) left[index] = stack.clone().also { it.amount = amount }
        }
        return left
    }
}

class PlayerInventory(player: Player) : Inventory(null, 41, player.name) {
    var chestplate: ItemStack? = null
    var itemInMainHand = ItemStack(Material.AIR)
    var itemInOffHand = ItemStack(Material.AIR)
}

class InventoryView(val topInventory: Inventory, val bottomInventory: Inventory, val player: HumanEntity)

enum class EquipmentSlot { HAND, OFF_HAND }

class ItemStack(var type: Material, var amount: Int = 1) : Cloneable {
    private var meta: ItemMeta? = null

    /** A copy, as on the real server: changes count once set back. Air has none. */
    var itemMeta: ItemMeta?
        get() = (meta ?: when (type) {
            Material.AIR -> null
            Material.PLAYER_HEAD -> SkullMeta()
            else -> ItemMeta()
        })?.clone()
        set(value) { meta = value?.clone() }

    fun hasItemMeta() = meta != null
    public override fun clone() = ItemStack(type, amount).also { it.meta = meta?.clone() }
    val maxStackSize get() = type.maxStackSize
    fun isSimilar(other: ItemStack?) = other != null && other.type == type && other.meta == meta
}
