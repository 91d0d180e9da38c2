/*
 * Covers the plugin's start and its admin menu: enable writes each config and language file and
 * starts the modules that are on, and disable stops them. /sb opens a 54-slot menu whose heads
 * toggle modules by rewriting only the enabled line of their file. It also checks reload by
 * command and by the book button, a file with no enabled line, and the menu's guards: cancelled
 * clicks and drags, the close button, a permission check at click time and a 250 ms pause between
 * accepted clicks.
 */
package app.expiry

import org.bukkit.Material
import org.bukkit.event.Event
import org.bukkit.event.inventory.InventoryDragEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class PluginStartTest : PluginHarness() {

    @Test
    fun `enable writes the default files and starts the modules that are on, disable stops them`() {
        start()
        // Every name in ConfigManager.FILES plus the two English language files must exist as
        // files after enable.
        for (name in ConfigManager.FILES + "lang/en.yml" + "lang_limiter/en.yml") assertTrue(File(dataFolder, name).isFile, name)
        assertEquals("[ServerBooster] ", plain(plugin.messages.get("prefix")))
        assertTrue("Entity Limiter module enabled" in logs)
        assertFalse("Ground Item Cleaner module enabled" in logs)
        // Eight running against the header's 8/11 means three of the eleven modules start off by
        // default, the item cleaner among them.
        assertEquals(8, plugin.moduleManager.getRunningModuleNames().size)
        server.disablePlugins()
        assertTrue(plugin.moduleManager.getRunningModuleNames().isEmpty())
    }

    @Test
    fun `sb opens the menu with header, module heads and buttons`() {
        start()
        val steve = player()
        server.dispatchCommand(steve, "sb")
        val menu = steve.openInventory.topInventory
        assertTrue(menu.holder is ModuleMenu)
        assertEquals(54, menu.size)
        val header = menu.getItem(4)!!.itemMeta!!.lore!!.map(::plain)
        assertTrue("▪ Version 1.0.0" in header && "▪ Modules active 8/11" in header && "▪ Server TPS 20.00" in header, "$header")
        val head = menu.getItem(11)!!
        assertEquals(Material.PLAYER_HEAD, head.type)
        assertEquals("Entity Limiter", plain(head.itemMeta!!.getDisplayName()))
        val lore = head.itemMeta!!.lore!!.map(::plain)
        assertTrue("▪ Status  ● ENABLED" in lore && "▪ Config  config_entity_limiter.yml" in lore, "$lore")
        // The bottom row: LEAD at 45, HOPPER at 46 (the cleaner button other tests use), BARRIER
        // at 49 to close and BOOK at 53 to reload.
        assertEquals(listOf(Material.LEAD, Material.HOPPER, Material.BARRIER, Material.BOOK), listOf(45, 46, 49, 53).map { menu.getItem(it)!!.type })
        val denied = player("Alex", admin = false)
        server.dispatchCommand(denied, "sb")
        // Without the permission no menu opens, so the top inventory has no holder.
        assertNull(denied.openInventory.topInventory.holder)
    }

    @Test
    fun `clicking a head rewrites only its toggle line and switches the module`() {
        start("config_holo.yml" to "# holograms\nenabled: true   # on\nradius: 3\n")
        val steve = player()
        server.dispatchCommand(steve, "sb")
        click(steve, 13) // third head: Item Holograms
        // Only the value word changes; the trailing comment, the spacing and the other lines stay
        // as written.
        assertEquals("# holograms\nenabled: false   # on\nradius: 3\n", File(dataFolder, "config_holo.yml").readText())
        assertNull(plugin.itemMerger)
        assertTrue(plain(steve.received.last()).endsWith("Item Holograms is now disabled."))
        // 260 ms clears the 250 ms shield, so this second click is accepted and switches the
        // module back on.
        Thread.sleep(260)
        click(steve, 13)
        assertTrue(plugin.itemMerger != null)
    }

    @Test
    fun `a module file without its toggle line counts as off and cannot be switched`() {
        start("config_holo.yml" to "radius: 3\n")
        assertNull(plugin.itemMerger)
        val steve = player()
        server.dispatchCommand(steve, "sb")
        click(steve, 13)
        // With no enabled line the module counts as off and the toggle fails with this message
        // instead of adding the line.
        assertEquals("[ServerBooster] Failed to toggle Item Holograms: could not write enabled in config_holo.yml", plain(steve.received.last()))
        assertNull(plugin.itemMerger)
    }

    @Test
    fun `reload button and sb reload re-read the configs and restart the modules`() {
        start()
        val limiter = plugin.entityLimiter
        File(dataFolder, "config_holo.yml").writeText("enabled: false\n")
        server.dispatchCommand(server.console, "sb reload")
        assertNull(plugin.itemMerger)
        // A reload replaces the limiter with a new instance rather than keeping the old one.
        assertNotSame(limiter, plugin.entityLimiter)
        assertTrue(plain(server.console.received.last()).endsWith("Configuration reloaded."))

        File(dataFolder, "config_holo.yml").writeText("enabled: true\n")
        val steve = player()
        server.dispatchCommand(steve, "sb")
        click(steve, 53)
        assertTrue(plugin.itemMerger != null)
        assertTrue(plain(steve.received.last()).endsWith("Configuration reloaded."))
    }

    @Test
    fun `clicks and drags are cancelled, close, lost permission and the 250 ms shield`() {
        start()
        val steve = player()
        server.dispatchCommand(steve, "sb")
        // Slot 60 lies beyond the 54 menu slots, yet the click is still cancelled and denied.
        val outside = click(steve, 60)
        assertTrue(outside.isCancelled && outside.result == Event.Result.DENY)
        assertTrue(call(InventoryDragEvent(steve.openInventory)).isCancelled)

        click(steve, 11)
        // The repeat lands inside 250 ms, so only the first toggle counts and the limiter ends up
        // off.
        click(steve, 11) // within 250 ms: ignored
        assertNull(plugin.entityLimiter)

        Thread.sleep(260)
        click(steve, 49)
        // Closing takes effect on the next tick, hence one tick before the check.
        server.tick(1)
        assertNull(steve.openInventory.topInventory.holder)

        server.dispatchCommand(steve, "sb")
        steve.permissions.clear()
        click(steve, 11)
        // Permission is checked at click time: the click closes the menu and toggles nothing.
        assertNull(steve.openInventory.topInventory.holder)
        assertEquals("You no longer have permission to use this menu.", plain(steve.received.last()))
        assertNull(plugin.entityLimiter)
    }
}
