// Stand-in for the Bukkit API's Action, written from the plugin's calls: not the real server.
package org.bukkit.event.block

enum class Action { LEFT_CLICK_AIR, LEFT_CLICK_BLOCK, RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK, PHYSICAL }
