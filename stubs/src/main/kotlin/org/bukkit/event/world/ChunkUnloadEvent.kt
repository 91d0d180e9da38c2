// Stand-in for the Bukkit API's chunk unload event, written from the plugin's calls: not the real server.
package org.bukkit.event.world

import org.bukkit.Chunk
import org.bukkit.event.Event

class ChunkUnloadEvent(val chunk: Chunk) : Event()
