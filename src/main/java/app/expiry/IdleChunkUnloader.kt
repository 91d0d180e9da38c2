package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin

class IdleChunkUnloader(private val plugin: ServerBoosterPlugin) {
    fun shutdown() {}
}
