package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin

class ChunkBlockLimiter(private val plugin: ServerBoosterPlugin) {
    fun stop() {}
}
