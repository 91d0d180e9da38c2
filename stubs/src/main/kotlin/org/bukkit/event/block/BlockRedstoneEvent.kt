// Stand-in for the Bukkit API's BlockRedstoneEvent, written from the plugin's calls: not the real
// server. A listener may set newCurrent; the host gives the block whatever current is left.
package org.bukkit.event.block

import org.bukkit.block.Block
import org.bukkit.event.Event

class BlockRedstoneEvent(val block: Block, val oldCurrent: Int, var newCurrent: Int) : Event()
