// Stand-in for the Bukkit API's world events, written from the plugin's calls: not the real server.
package org.bukkit.event.world

import org.bukkit.Chunk
import org.bukkit.World
import org.bukkit.event.Event

class ChunkLoadEvent(val chunk: Chunk) : Event()

class WorldLoadEvent(val world: World) : Event()
