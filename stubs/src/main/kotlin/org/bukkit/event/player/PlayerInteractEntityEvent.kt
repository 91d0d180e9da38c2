// Stand-in for the Bukkit API's event, written from the plugin's calls: not the real server.
package org.bukkit.event.player

import org.bukkit.entity.Entity
import org.bukkit.entity.Player

/** A player right-clicks an entity. */
class PlayerInteractEntityEvent(player: Player, val rightClicked: Entity) : PlayerEvent(player)
