package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin

class ChunkPacketThrottler(private val plugin: ServerBoosterPlugin) {
    fun stop() {}
}
