package dev.symetia.serverbooster.web

import java.io.File
import java.security.SecureRandom
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.configuration.file.YamlConfiguration

/** web.yml as read when the module starts. */
class WebConfig(
    val enabled: Boolean, val host: String, val port: Int, val allowedOrigins: Set<String>,
    val sessionTimeoutSeconds: Int, val updateIntervalTicks: Long,
    val username: String, val password: String, val maxFailures: Int, val lockoutSeconds: Int
) {
    companion object {
        fun load(file: File): WebConfig {
            val yml = YamlConfiguration.loadConfiguration(file)
            return WebConfig(
                yml.getBoolean("enabled"), yml.getString("host", "127.0.0.1")!!, yml.getInt("port", 8765),
                yml.getStringList("allowed-origins").toSet(), yml.getInt("session-timeout-seconds", 3600),
                yml.getLong("update-interval-ticks", 20L),
                yml.getString("login.username", "admin")!!, yml.getString("login.password", "")!!,
                yml.getInt("lockout.max-failures", 5), yml.getInt("lockout.seconds", 300)
            )
        }
    }
}

/** Sessions and failed logins, kept in memory: a restart logs everyone out. */
class WebAuthManager(private val config: WebConfig) {
    private val random = SecureRandom()
    /** Session token to the time (ms) it expires. */
    private val sessions = ConcurrentHashMap<String, Long>()
    /** Failed logins per IP since its last success or lockout. */
    private val failures = ConcurrentHashMap<String, Int>()
    /** IP to the time (ms) its lockout ends. */
    private val lockouts = ConcurrentHashMap<String, Long>()

    /** A new session token, or null; an empty configured password refuses every login. */
    fun authenticate(username: String, password: String, ip: String): String? {
        if (config.password.isEmpty() || username != config.username || password != config.password) {
            if (failures.merge(ip, 1, Int::plus)!! >= config.maxFailures) {
                failures.remove(ip)
                lockouts[ip] = System.currentTimeMillis() + config.lockoutSeconds * 1000L
            }
            return null
        }
        failures.remove(ip)
        val token = HexFormat.of().formatHex(ByteArray(32).also(random::nextBytes))
        sessions[token] = System.currentTimeMillis() + config.sessionTimeoutSeconds * 1000L
        return token
    }

    fun validateSession(token: String?): Boolean {
        val expires = sessions[token ?: return false] ?: return false
        return expires > System.currentTimeMillis()
    }

    fun invalidateSession(token: String) {
        sessions.remove(token)
    }

    fun isLockedOut(ip: String) = getRemainingLockoutSeconds(ip) > 0

    /** Whole seconds left, rounded up so a lockout never shows 0 while it lasts. */
    fun getRemainingLockoutSeconds(ip: String): Long {
        val until = lockouts[ip] ?: return 0L
        return ((until - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0L)
    }

    fun cleanup() {
        val now = System.currentTimeMillis()
        sessions.values.removeIf { it <= now }
        lockouts.values.removeIf { it <= now }
    }
}
