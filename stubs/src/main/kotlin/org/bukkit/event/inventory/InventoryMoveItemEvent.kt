// Stand-in for the Bukkit API's inventory move event, written from the plugin's calls: not the
// real server. host/BlockActions.kt fires it before a hopper's vanilla one-item move.
package org.bukkit.event.inventory

import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

/** [initiator] is the inventory whose hopper does the move: [source] when it pushes, [destination] when it pulls. */
class InventoryMoveItemEvent(val source: Inventory, var item: ItemStack, val destination: Inventory, val initiator: Inventory) :
    Event(), Cancellable {
    override var isCancelled = false
}
