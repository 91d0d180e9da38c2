// Stand-in for the Bukkit API's worlds, chunks and locations, written from the plugin's calls: not
// the real server. A world is a plain list of entities; a chunk is a 16x16 column of it.
package org.bukkit

import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.Item
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.event.entity.CreatureSpawnEvent
import org.bukkit.event.entity.ItemSpawnEvent
import org.bukkit.event.world.ChunkLoadEvent
import org.bukkit.inventory.ItemStack
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.floor

class World(val name: String) {
    val entities: MutableList<Entity> = CopyOnWriteArrayList()
    private val chunks = ConcurrentHashMap<Long, Chunk>()
    private val blocks = ConcurrentHashMap<Triple<Int, Int, Int>, Block>()
    private var storm = false
    val minHeight = -64
    val maxHeight = 320

    val players: List<Player> get() = entities.filterIsInstance<Player>()
    val livingEntities: List<LivingEntity> get() = entities.filterIsInstance<LivingEntity>()
    fun <T : Entity> getEntitiesByClass(cls: Class<T>): Collection<T> = entities.filter(cls::isInstance).map(cls::cast)

    fun hasStorm() = storm
    fun setStorm(hasStorm: Boolean) { storm = hasStorm }

    fun getChunkAt(x: Int, z: Int): Chunk =
        chunks.computeIfAbsent((x.toLong() shl 32) or (z.toLong() and 0xffffffffL)) { Chunk(this, x, z) }.also { it.load() }

    fun getBlockAt(x: Int, y: Int, z: Int): Block = blocks.computeIfAbsent(Triple(x, y, z)) { Block(this, x, y, z) }

    fun spawnEntity(location: Location, type: EntityType): Entity {
        val entity = type.create(location)
        // As on the real server, a mob joins the world only if its spawn event is not cancelled.
        if (entity is LivingEntity && CreatureSpawnEvent(entity).also(Bukkit.getPluginManager()::callEvent).isCancelled) entity.remove()
        else entities += entity
        return entity
    }

    /** As on the real server, the spawn event comes first: a cancelled drop never enters the world. */
    fun dropItem(location: Location, stack: ItemStack): Item {
        val item = Item(location, stack.clone())
        val event = ItemSpawnEvent(item)
        Bukkit.getPluginManager().callEvent(event)
        if (event.isCancelled) item.remove() else entities += item
        return item
    }

    /** No client renders anything here, so particles are not drawn. */
    fun spawnParticle(particle: Particle, location: Location, count: Int, offsetX: Double, offsetY: Double, offsetZ: Double, extra: Double) {}

    val loadedChunks: Array<Chunk> get() = chunks.values.filter { it.isLoaded }.toTypedArray()
}

class Chunk(val world: World, val x: Int, val z: Int) {
    var isLoaded = false
        private set
    val entities: Array<Entity>
        get() = world.entities.filter { it.location.blockX shr 4 == x && it.location.blockZ shr 4 == z }.toTypedArray()

    fun load(): Boolean {
        if (!isLoaded) {
            isLoaded = true
            Bukkit.getPluginManager().callEvent(ChunkLoadEvent(this))
        }
        return true
    }

    fun unload(): Boolean {
        isLoaded = false
        return true
    }

    /** x in the low 32 bits, z in the high 32 bits. */
    val chunkKey get() = (x.toLong() and 0xffffffffL) or (z.toLong() shl 32)

    /** [x] and [z] count within the chunk (0..15). */
    fun getBlock(x: Int, y: Int, z: Int): Block = world.getBlockAt((this.x shl 4) + x, y, (this.z shl 4) + z)
}

class Location(var world: World, var x: Double, var y: Double, var z: Double) : Cloneable {
    val blockX get() = floor(x).toInt()
    val blockY get() = floor(y).toInt()
    val blockZ get() = floor(z).toInt()
    val chunk: Chunk get() = world.getChunkAt(blockX shr 4, blockZ shr 4)

    fun add(dx: Double, dy: Double, dz: Double): Location { x += dx; y += dy; z += dz; return this }
    fun distanceSquared(other: Location): Double =
        (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z)
    public override fun clone() = Location(world, x, y, z)
}
