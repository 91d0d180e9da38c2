// Stand-in for the Bukkit API's item spawn event, written from the plugin's calls: not the real
// server. World.dropItem fires it before the item enters the world.
package org.bukkit.event.entity

import org.bukkit.entity.Item
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class ItemSpawnEvent(val entity: Item) : Event(), Cancellable {
    override var isCancelled = false
}
