package app.expiry

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** A 1.13 server cannot run the entity optimizer (own JVM: the server version is read once). */
class UnsupportedModuleTest : PluginHarness("1.13.2-R0.1-SNAPSHOT") {
    @Test
    fun `enabling a module the server cannot run is refused with its reason`() {
        start("config_optimize_entities.yml" to "enabled: false\n")
        val steve = player()
        server.dispatchCommand(steve, "sb")
        click(steve, 12)
        assertEquals("[ServerBooster] Entity Optimizer cannot run here: Requires Minecraft 1.14+", plain(steve.received.last()))
        assertNull(plugin.entityOptimizer)
    }
}
