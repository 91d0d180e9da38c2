package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.NamespacedKey
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Villager
import org.bukkit.persistence.PersistentDataType

/**
 * The one place that freezes and wakes mob AI. Mobs it freezes carry a mark on the entity itself,
 * so only those are ever woken: mobs held by other plugins are never touched.
 */
class AiController(private val plugin: ServerBoosterPlugin) {
    private val frozenKey = NamespacedKey(plugin, "ai_frozen")
    private val lobotomyKey = NamespacedKey(plugin, "villager_lobotomized")

    /** Only mobs this plugin froze; a lobotomized villager stays asleep even if it froze it too. */
    fun isEligible(entity: LivingEntity): Boolean {
        if (!entity.persistentDataContainer.has(frozenKey, PersistentDataType.BYTE)) return false
        return !(entity is Villager && entity.persistentDataContainer.has(lobotomyKey, PersistentDataType.BYTE))
    }

    /** Freezing skips a mob whose AI is already off, so it is never marked and never woken. */
    fun setAi(entity: LivingEntity, on: Boolean) {
        if (on) {
            entity.setAI(true)
            entity.persistentDataContainer.remove(frozenKey)
        } else if (entity.hasAI()) {
            entity.setAI(false)
            entity.persistentDataContainer[frozenKey, PersistentDataType.BYTE] = 1
        }
    }

    // Goals and the brain live in server internals that the Bukkit API (and so the stand-in
    // server) does not expose; setAI(true) above is all the API can express, so these do nothing.
    fun resetGoals(entity: LivingEntity) {}
    fun resetBrain(entity: LivingEntity) {}
}
