/*
 * Builds player-head item stacks that show a skin given as a base64 textures value, caching one
 * built stack per texture string and handing out clones. A fresh head gets a UUID derived from the
 * texture bytes, then the profile is attached either through the Bukkit profile API on 1.18 or
 * newer, or by reflection into the meta on older servers; if that step fails, a plain head is
 * returned.
 */
package app.expiry

import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta
import java.net.URL
import java.util.Base64
import java.util.HashMap
import java.util.UUID

object HeadTextures {

    private val urlRegex = Regex("\"url\"\\s*:\\s*\"([^\"]+)\"")
    private val cache = HashMap<String, ItemStack>()

    fun getHead(base64Texture: String): ItemStack {
        // Callers always get a clone, so changing the name or lore of a returned stack never
        // alters the cached one.
        cache[base64Texture]?.let { return it.clone() }
        val created = createHead(base64Texture)
        // A plain head from a failed profile step is cached too, so the same texture is not
        // retried.
        cache[base64Texture] = created
        return created.clone()
    }

    private fun createHead(base64Texture: String): ItemStack {
        val stack = ItemStack(Material.PLAYER_HEAD)
        val meta = stack.itemMeta as? SkullMeta ?: return stack
        // Name-based UUID: the same texture string always yields the same profile UUID.
        val uuid = UUID.nameUUIDFromBytes(base64Texture.toByteArray(Charsets.UTF_8))
        val ok = if (ServerVersion.isAtLeastMinor(18)) {
            applyProfile(meta, uuid, base64Texture)
        } else {
            applyProfileReflect(meta, uuid, base64Texture)
        }
        if (!ok) return stack
        stack.itemMeta = meta
        return stack
    }

    private fun applyProfile(meta: SkullMeta, uuid: UUID, base64Texture: String): Boolean {
        return try {
            // A value that does not decode, or has no url entry, gives false and leaves the meta
            // untouched.
            val skinUrl = extractSkinUrl(base64Texture) ?: return false
            val profile = Bukkit.createPlayerProfile(uuid, null)
            profile.textures.skin = URL(skinUrl)
            meta.ownerProfile = profile
            true
        } catch (_: Throwable) {
            false
        }
    }

    // Servers without the profile API: put an authlib GameProfile into the meta by reflection.
    private fun applyProfileReflect(meta: SkullMeta, uuid: UUID, base64Texture: String): Boolean {
        return try {
            val profileClass = Class.forName("com.mojang.authlib.GameProfile")
            val propertyClass = Class.forName("com.mojang.authlib.properties.Property")
            val profile = profileClass
                .getConstructor(UUID::class.java, String::class.java)
                .newInstance(uuid, null)
            val property = propertyClass
                .getConstructor(String::class.java, String::class.java)
                .newInstance("textures", base64Texture)

            val propertyMap = profileClass.getMethod("getProperties").invoke(profile)!!
            propertyMap.javaClass
                .getMethod("put", Any::class.java, Any::class.java)
                .invoke(propertyMap, "textures", property)

            val field = meta.javaClass.getDeclaredField("profile")
            field.isAccessible = true
            field.set(meta, profile)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun extractSkinUrl(base64: String): String? = try {
        val json = String(Base64.getDecoder().decode(base64), Charsets.UTF_8)
        urlRegex.find(json)?.groupValues?.get(1)
    } catch (_: Exception) {
        null
    }
}
