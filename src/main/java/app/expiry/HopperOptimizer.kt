package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin

class HopperOptimizer(private val plugin: ServerBoosterPlugin) {
    fun stop() {}
}
