// Stand-in for the Bukkit API's block place event, written from the plugin's calls: not the real
// server. host/BlockActions.kt fires it after setting the block, and reverts a cancelled placement.
package org.bukkit.event.block

import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class BlockPlaceEvent(val block: Block, val player: Player) : Event(), Cancellable {
    override var isCancelled = false
}
