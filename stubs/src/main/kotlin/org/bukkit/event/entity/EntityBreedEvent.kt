// Stand-in for the Bukkit API's breed event, written from the plugin's calls: not the real server.
// Fired before the child is made; a cancelled breed makes none.
package org.bukkit.event.entity

import org.bukkit.entity.LivingEntity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class EntityBreedEvent(val mother: LivingEntity, val breeder: LivingEntity?) : Event(), Cancellable {
    override var isCancelled = false
}
