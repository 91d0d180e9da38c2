package dev.symetia.serverbooster.web

import dev.symetia.serverbooster.ServerBoosterPlugin

class WebDataCollector(private val plugin: ServerBoosterPlugin, private val config: WebConfig) {
    @Volatile var hasActiveClients = false
    @Volatile var snapshot: Map<String, Any> = emptyMap()
    fun start() {}
    fun stop() {}
}
