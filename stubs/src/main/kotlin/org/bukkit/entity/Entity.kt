// Stand-in for the Bukkit API's entities, written from the plugin's calls: not the real server.
// Entities are plain objects in their world's list; nothing moves them but the caller.
package org.bukkit.entity

import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Sound
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.PlayerInventory
import org.bukkit.persistence.PersistentDataContainer
import java.util.UUID

enum class EntityType(private val factory: (Location, EntityType) -> Entity) {
    PLAYER({ l, _ -> Player("Player", l) }),
    VILLAGER({ l, _ -> Villager(l) }),
    ZOMBIE(::Mob),
    COW(::Mob),
    ARMOR_STAND(::LivingEntity),
    ITEM({ _, _ -> throw IllegalArgumentException("Dropped items come from World.dropItem") }),
    HOPPER_MINECART({ l, _ -> HopperMinecart(l) });

    fun create(location: Location) = factory(location, this)
}

open class Entity(location: Location, val type: EntityType) {
    val uniqueId: UUID = UUID.randomUUID()
    var location: Location = location.clone()
        get() = field.clone()
    val world: World get() = location.world
    val persistentDataContainer = PersistentDataContainer()
    var isValid = true
        private set

    open fun remove() {
        isValid = false
        world.entities.remove(this)
    }

    fun teleport(to: Location): Boolean {
        if (to.world !== world) { world.entities.remove(this); to.world.entities += this }
        location = to
        return true
    }

    private var spawnTick = Bukkit.getCurrentTick()
    /** Ticks since this entity was created, or since the age it was last given, from the server's tick counter. */
    var ticksLived
        get() = Bukkit.getCurrentTick() - spawnTick
        set(value) { require(value >= 1) { "An age is at least 1 tick" }; spawnTick = Bukkit.getCurrentTick() - value }
    var customName: String? = null
    var isCustomNameVisible = false
}

open class LivingEntity(location: Location, type: EntityType) : Entity(location, type) {
    private var ai = true
    fun hasAI() = ai
    fun setAI(ai: Boolean) { this.ai = ai }
}

/** A creature with its own mind: zombies, cows and villagers are; players and armor stands are not. */
open class Mob(location: Location, type: EntityType) : LivingEntity(location, type)

class Villager(location: Location) : Mob(location, EntityType.VILLAGER) {
    var recipes: List<org.bukkit.inventory.MerchantRecipe> = emptyList()
}

open class HumanEntity(location: Location, type: EntityType) : LivingEntity(location, type)

/** A connected player; what the server "sends" is kept in [received] and logged. */
class Player(override val name: String, location: Location) : HumanEntity(location, EntityType.PLAYER), CommandSender {
    val permissions = mutableSetOf<String>()
    val received = mutableListOf<String>()
    val inventory = PlayerInventory(this)
    var isOnline = true
    var isGliding = false
    /** The server tick at which each item cooldown ends. */
    private val cooldowns = HashMap<Material, Int>()
    private val craftingView get() = InventoryView(Inventory(null, 5, "Crafting"), inventory, this)
    var openInventory: InventoryView = craftingView
        private set

    override fun hasPermission(name: String) = name in permissions
    override fun sendMessage(message: String) {
        received += message
        Bukkit.server.logger.info("[to $name] $message")
    }

    fun openInventory(inventory: Inventory): InventoryView {
        closeInventory()
        openInventory = InventoryView(inventory, this.inventory, this)
        return openInventory
    }

    fun closeInventory() {
        if (openInventory.topInventory.holder == null) return
        Bukkit.getPluginManager().callEvent(InventoryCloseEvent(openInventory))
        openInventory = craftingView
    }

    /** The inventory is read straight from the server objects, so there is nothing to resend. */
    fun updateInventory() {}
    fun playSound(location: Location, sound: Sound, volume: Float, pitch: Float) {}

    fun getCooldown(material: Material) = maxOf(0, (cooldowns[material] ?: 0) - Bukkit.getCurrentTick())
    fun setCooldown(material: Material, ticks: Int) { cooldowns[material] = Bukkit.getCurrentTick() + ticks }

    /** As on Paper, -1 (unset) means the server's view distance. */
    var sendViewDistance = -1
        get() = if (field < 0) Bukkit.server.viewDistance else field
}
