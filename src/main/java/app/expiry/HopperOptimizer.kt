package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import java.util.concurrent.atomic.AtomicLong

class HopperOptimizer(private val plugin: ServerBoosterPlugin) {
    val movedItems = AtomicLong()
    fun stop() {}
}
