// Stand-in for the Bukkit API's YAML configuration, written from the plugin's calls: not the real
// server. SnakeYAML parses the file; a dotted path walks the nested mappings.
package org.bukkit.configuration.file

import org.yaml.snakeyaml.Yaml
import java.io.File

open class ConfigurationSection(protected val values: MutableMap<String, Any?>) {
    fun get(path: String): Any? = path.split('.').fold(values as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
    fun contains(path: String) = get(path) != null
    fun getBoolean(path: String, def: Boolean = false) = get(path) as? Boolean ?: def
    fun getString(path: String, def: String? = null) = get(path)?.toString() ?: def
    fun getInt(path: String, def: Int = 0) = (get(path) as? Number)?.toInt() ?: def
    fun getLong(path: String, def: Long = 0) = (get(path) as? Number)?.toLong() ?: def
    fun getDouble(path: String, def: Double = 0.0) = (get(path) as? Number)?.toDouble() ?: def
    fun getStringList(path: String) = (get(path) as? List<*>)?.map { it.toString() } ?: emptyList()
    fun getMapList(path: String): List<Map<*, *>> = (get(path) as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
    /** Only the keys of this level: the plugin asks for no deep listing. */
    fun getKeys(deep: Boolean): Set<String> = values.keys
    fun getConfigurationSection(path: String) =
        (get(path) as? Map<*, *>)?.let { map -> ConfigurationSection(map.entries.associateTo(LinkedHashMap()) { it.key.toString() to it.value }) }
}

class YamlConfiguration : ConfigurationSection(LinkedHashMap()) {
    companion object {
        /** A missing or broken file gives an empty configuration, as on the real server. */
        @JvmStatic
        fun loadConfiguration(file: File) = YamlConfiguration().apply {
            runCatching { Yaml().load<Map<String, Any?>>(file.readText())?.let { values.putAll(it) } }
        }
    }
}
