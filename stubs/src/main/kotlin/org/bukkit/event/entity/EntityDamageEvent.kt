// Stand-in for the Bukkit API's event, written from the plugin's calls: not the real server.
package org.bukkit.event.entity

import org.bukkit.entity.Entity
import org.bukkit.event.Event

class EntityDamageEvent(val entity: Entity, val cause: DamageCause, val damage: Double) : Event() {
    enum class DamageCause { ENTITY_ATTACK }
}
