// The stand-in server's block actions (not the real server): what a player's placement does on
// the real server, with the event it fires there.
package host

import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.block.BlockPlaceEvent

/** [player] places [type] at [block]: the block is set, then the event fires; cancelled, the block is put back. */
fun StandInServer.placeBlock(player: Player, block: Block, type: Material): Boolean {
    val previous = block.type
    block.type = type
    val event = BlockPlaceEvent(block, player)
    pluginManager.callEvent(event)
    if (event.isCancelled) block.type = previous
    return !event.isCancelled
}
