package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin

class EntityLimiter(private val plugin: ServerBoosterPlugin) {
    fun stop() {}
}
