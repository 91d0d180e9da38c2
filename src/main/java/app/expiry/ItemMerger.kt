package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin

class ItemMerger(private val plugin: ServerBoosterPlugin) {
    fun stop() {}
    fun revertAll(): Int = 0
}
