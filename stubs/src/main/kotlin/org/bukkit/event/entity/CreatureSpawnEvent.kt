// Stand-in for the Bukkit API's mob spawn event, written from the plugin's calls: not the real server.
// World.spawnEntity fires it before the mob joins the world; a cancelled one keeps the mob out.
package org.bukkit.event.entity

import org.bukkit.entity.LivingEntity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class CreatureSpawnEvent(val entity: LivingEntity) : Event(), Cancellable {
    override var isCancelled = false
}
