// Stand-in for the Bukkit API's persistent data, written from the plugin's calls: not the real
// server. Values are kept on the entity object for as long as it lives.
package org.bukkit.persistence

import org.bukkit.NamespacedKey

class PersistentDataType<P, C> private constructor(val complexType: Class<C>) {
    companion object {
        @JvmField val BYTE = PersistentDataType<Byte, Byte>(Byte::class.javaObjectType)
        @JvmField val LONG = PersistentDataType<Long, Long>(Long::class.javaObjectType)
        @JvmField val INTEGER = PersistentDataType<Int, Int>(Int::class.javaObjectType)
    }
}

class PersistentDataContainer {
    private val values = java.util.concurrent.ConcurrentHashMap<NamespacedKey, Any>()

    operator fun <P, C : Any> set(key: NamespacedKey, type: PersistentDataType<P, C>, value: C) { values[key] = value }
    operator fun <P, C : Any> get(key: NamespacedKey, type: PersistentDataType<P, C>): C? =
        values[key]?.takeIf { type.complexType.isInstance(it) }?.let { type.complexType.cast(it) }
    fun <P, C : Any> has(key: NamespacedKey, type: PersistentDataType<P, C>) = get(key, type) != null
    fun remove(key: NamespacedKey) { values.remove(key) }
}
