// The stand-in server's block actions (not the real server): what a player's placement and a
// hopper's move do on the real server, with the events they fire there.
package host

import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.inventory.InventoryMoveItemEvent
import org.bukkit.inventory.Inventory

/** [player] places [type] at [block]: the block is set, then the event fires; cancelled, the block is put back. */
fun StandInServer.placeBlock(player: Player, block: Block, type: Material): Boolean {
    val previous = block.type
    block.type = type
    val event = BlockPlaceEvent(block, player)
    pluginManager.callEvent(event)
    if (event.isCancelled) block.type = previous
    return !event.isCancelled
}

/** A hopper's vanilla move of one item of [source]'s first stack, unless the event cancels or changes it. */
fun StandInServer.hopperMove(source: Inventory, destination: Inventory, initiator: Inventory): Boolean {
    val first = source.contents.firstOrNull { it != null } ?: return false
    val event = InventoryMoveItemEvent(source, first.clone().also { it.amount = 1 }, destination, initiator)
    pluginManager.callEvent(event)
    if (event.isCancelled) return false
    val item = event.item.clone()
    item.amount -= source.removeItem(item.clone()).values.sumOf { it.amount }
    destination.addItem(item).values.forEach { source.addItem(it) }
    return true
}
