// Stand-in for the Bukkit API's item pickup event, written from the plugin's calls: not the real
// server. StandInServer.pickUp fires it before the vanilla pickup.
package org.bukkit.event.entity

import org.bukkit.entity.Item
import org.bukkit.entity.LivingEntity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class EntityPickupItemEvent(val entity: LivingEntity, val item: Item) : Event(), Cancellable {
    override var isCancelled = false
}
