package dev.symetia.serverbooster.optimizer

import dev.symetia.serverbooster.ServerBoosterPlugin

class EntityOptimizer(private val plugin: ServerBoosterPlugin) {
    fun start() {}
    fun stop() {}
    fun restoreAll(): Int = 0
}
