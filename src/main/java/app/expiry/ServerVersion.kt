/*
 * Parses the server's Bukkit version string once, lazily, into numeric parts and derives support
 * and feature checks from them. baseVersion feeds major, minor and patch, which in turn feed the
 * comparison helpers. Any version with major 2 or higher passes every at-least check.
 */
package app.expiry

import org.bukkit.Bukkit

object ServerVersion {

    @JvmStatic
    val baseVersion: String by lazy {
        // Keeps the text before the first hyphen, so "1.20.4-R0.1-SNAPSHOT" gives "1.20.4".
        Bukkit.getBukkitVersion().split("-")[0]
    }

    @JvmStatic
    val major: Int by lazy {
        // Missing or non-numeric parts fall back to major 1, minor 0 and patch 0, so "1.21" reads
        // as 1.21.0.
        baseVersion.split(".").getOrNull(0)?.toIntOrNull() ?: 1
    }

    @JvmStatic
    val minor: Int by lazy {
        baseVersion.split(".").getOrNull(1)?.toIntOrNull() ?: 0
    }

    @JvmStatic
    private val patch: Int by lazy {
        baseVersion.split(".").getOrNull(2)?.toIntOrNull() ?: 0
    }

    @JvmStatic
    val isMajorAtLeast2: Boolean by lazy {
        major >= 2
    }

    /**
     * The suffix is always R1, so 1.21.1 gives "v1_21_R1".
     */
    @JvmStatic
    val nmsVersionName: String by lazy {
        "v${major}_${minor}_R1"
    }

    @JvmStatic
    val isEnabled: Boolean = true

    @JvmStatic
    val isSupportedRange: Boolean by lazy {
        if (isMajorAtLeast2) {
            // For major 2 or higher, only major 26 counts as supported.
            major == 26
        } else {
            // For 1.x, needs at least 1.17 and isPastLatest false, i.e. up to 1.21.99.
            isAtLeastMinor(17) && !isPastLatest()
        }
    }

    @JvmStatic
    val isAtLeast1165: Boolean by lazy {
        if (isMajorAtLeast2) true else isAtLeast(16, 5)
    }

    @JvmStatic
    val isAtLeast117: Boolean by lazy {
        if (isMajorAtLeast2) true else isAtLeastMinor(17)
    }

    @JvmStatic
    val isFlagSet: Boolean by lazy {
        isMajorAtLeast2
    }

    private val is117: Boolean by lazy {
        !isMajorAtLeast2 && major == 1 && minor == 17
    }

    private val is118: Boolean by lazy {
        !isMajorAtLeast2 && major == 1 && minor == 18
    }

    private val is119: Boolean by lazy {
        !isMajorAtLeast2 && major == 1 && minor == 19
    }

    private val is120: Boolean by lazy {
        !isMajorAtLeast2 && major == 1 && minor == 20
    }

    private val is121: Boolean by lazy {
        !isMajorAtLeast2 && major == 1 && minor == 21
    }

    @JvmStatic
    val supportedRangeLabel: String = "1.17 - 26.x"

    /**
     * Compares minor first, then patch. On 1.16.5, isAtLeast(16, 5) is true; on 1.16.4 it is
     * false; on 1.17.0 it is true because the minor is higher. Major 0 never passes.
     */
    @JvmStatic
    fun isAtLeast(minor: Int, patch: Int): Boolean {
        if (isMajorAtLeast2) return true
        if (major > 1) return true
        if (major <= 0) return false
        if (this.minor > minor) return true
        if (this.minor < minor) return false
        return this.patch >= patch
    }

    @JvmStatic
    fun isAtLeastMinor(minor: Int): Boolean {
        return isAtLeast(minor, 0)
    }

    /**
     * For 1.x this is true only above minor 21, or at 1.21 with a patch over 99, so 1.21.4 is not
     * past latest.
     */
    @JvmStatic
    fun isPastLatest(): Boolean {
        if (isMajorAtLeast2) return true
        if (major > 1) return true
        if (major <= 0) return false
        if (minor > 21) return true
        if (minor < 21) return false
        return patch > 99
    }
}
