// Stand-in for the Bukkit API's container block states, written from the plugin's calls: not the
// real server. Each holds its own inventory, as the block's tile entity does.
package org.bukkit.block

import org.bukkit.inventory.BlockInventoryHolder

class Chest : BlockInventoryHolder(27)

class Barrel : BlockInventoryHolder(27)

class Hopper : BlockInventoryHolder(5)
