package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.entity.LivingEntity

/** The one place that freezes and wakes mob AI. */
class AiController(private val plugin: ServerBoosterPlugin) {
    fun isEligible(entity: LivingEntity): Boolean = false
    fun setAi(entity: LivingEntity, on: Boolean) {}
    fun resetGoals(entity: LivingEntity) {}
    fun resetBrain(entity: LivingEntity) {}
}
