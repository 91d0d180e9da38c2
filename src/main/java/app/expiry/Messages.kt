/*
 * Loads the message files for the configured general and limiter languages and turns message keys
 * into colour-formatted strings with placeholders filled in.
 */
package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.ChatColor
import org.bukkit.configuration.file.YamlConfiguration
import java.io.File

/**
 * Two message sets are loaded; get reads the limiter set first, then the general one.
 */
class Messages(private val plugin: ServerBoosterPlugin) {

    private var lang = YamlConfiguration()
    private var limiter = YamlConfiguration()

    init {
        reload()
    }

    fun reload() {
        val langCode = plugin.configManager.generalSettings.language
        val langFile = File(plugin.dataFolder, "lang/$langCode.yml")
        // A missing file is first copied from the bundled resources; if it still does not exist,
        // the earlier set stays in use.
        if (!langFile.exists()) {
            plugin.saveResource("lang/$langCode.yml", false)
        }
        if (langFile.exists()) lang = YamlConfiguration.loadConfiguration(langFile)

        val limiterCode = plugin.configManager.limiterSettings.language
        val limiterFile = File(plugin.dataFolder, "lang_limiter/$limiterCode.yml")
        if (!limiterFile.exists()) {
            plugin.saveResource("lang_limiter/$limiterCode.yml", false)
        }
        if (limiterFile.exists()) {
            limiter = YamlConfiguration.loadConfiguration(limiterFile)
        }
    }

    fun get(key: String, vararg placeholders: Pair<String, Any>): String {
        // A key found in neither set falls back to the key itself.
        var message = limiter.getString(key) ?: lang.getString(key, key) ?: key
        // Colours are translated before substitution, so & codes inside placeholder values stay
        // literal; "Hi {player}" with player to Bob gives "Hi Bob".
        message = colorize(message)
        for ((name, value) in placeholders) {
            message = message.replace("{$name}", value.toString())
        }
        return message
    }

    private fun colorize(text: String): String =
        ChatColor.translateAlternateColorCodes('&', text)
}
