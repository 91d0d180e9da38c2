// Stand-in for the Bukkit API's player profiles, written from the plugin's calls: not the real server.
package org.bukkit.profile

import java.net.URL
import java.util.UUID

class PlayerProfile(val uniqueId: UUID?, val name: String?) {
    val textures = PlayerTextures()
}

class PlayerTextures {
    var skin: URL? = null
}
