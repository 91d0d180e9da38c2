package dev.symetia.serverbooster.web

import java.io.File

class WebConfig(
    val enabled: Boolean, val host: String, val port: Int, val allowedOrigins: Set<String>,
    val sessionTimeoutSeconds: Int, val updateIntervalTicks: Long
) {
    companion object {
        fun load(file: File) = WebConfig(false, "127.0.0.1", 8765, emptySet(), 3600, 20L)
    }
}

class WebAuthManager(private val config: WebConfig) {
    fun authenticate(username: String, password: String, ip: String): String? = null
    fun validateSession(token: String?) = false
    fun invalidateSession(token: String) {}
    fun isLockedOut(ip: String) = false
    fun getRemainingLockoutSeconds(ip: String) = 0L
    fun cleanup() {}
}
