// Stand-in for the Bukkit API's blocks, written from the plugin's calls: not the real server. A
// block is a plain object that its world keeps by position; air until something sets its type.
package org.bukkit.block

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World

class Block(val world: World, val x: Int, val y: Int, val z: Int) {
    var type: Material = Material.AIR
    val location get() = Location(world, x.toDouble(), y.toDouble(), z.toDouble())
    val chunk get() = world.getChunkAt(x shr 4, z shr 4)
    /** The redstone current the host last applied. */
    var blockPower = 0
}
