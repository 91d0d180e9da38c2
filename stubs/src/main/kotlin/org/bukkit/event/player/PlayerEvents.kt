// Stand-in for the Bukkit API's player events, written from the plugin's calls: not the real server.
package org.bukkit.event.player

import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.block.Action
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack

abstract class PlayerEvent(val player: Player) : Event()

class PlayerQuitEvent(player: Player) : PlayerEvent(player)

class PlayerRiptideEvent(player: Player, val item: ItemStack) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

class PlayerInteractEvent(player: Player, val action: Action, val item: ItemStack?, val hand: EquipmentSlot?) :
    PlayerEvent(player), Cancellable {
    override var isCancelled = false
    var useItemInHand = Result.DEFAULT
    fun hasItem() = item != null
}
