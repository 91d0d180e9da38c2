/*
 * Renders a paged 54-slot chest menu listing the plugin's modules, with a status header and a
 * bottom row of control buttons, and records which slot triggers which MenuAction. The menu is its
 * own InventoryHolder, so the inventory can be traced back to it. The constructor only creates an
 * empty inventory; refresh clears it and the action map, then paints filler panes, the header, the
 * current page of modules and the buttons, in that order so each later item overwrites the panes.
 * getAction then resolves a clicked slot against the map filled by the last refresh.
 */
package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Material
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack

class ModuleMenu(
    private val plugin: ServerBoosterPlugin,
    private val page: Int
) : InventoryHolder {

    companion object {
        /**
         * Middle slots of inventory rows one to three; each row holds up to seven module slots, so
         * a page fits 21 modules.
         */
        private val ROW_CENTERS = listOf(13, 22, 31)
        private val SLOTS_PER_PAGE = ROW_CENTERS.size * 7

        // Spreads the modules evenly over the centre rows, each row centred on its middle slot.
        private fun centeredSlots(count: Int): List<Int> {
            if (count <= 0) return emptyList()
            // Uses as few rows as seven-per-row allows, at most three, then splits the count
            // evenly with earlier rows taking the remainder.
            val rows = minOf(ROW_CENTERS.size, (count + 6) / 7)
            val base = count / rows
            val extra = count % rows
            val result = ArrayList<Int>(count)
            for (r in 0 until rows) {
                val inRow = (base + if (r < extra) 1 else 0).coerceAtMost(7)
                // Worked example: 10 modules give 2 rows of 5, starting at 13-2=11 and 22-2=20, so
                // slots 11-15 and 20-24; an even row of 4 starts at 12 and so reaches one slot
                // further right of the centre than left.
                val start = ROW_CENTERS[r] - (inRow - 1) / 2
                for (j in 0 until inRow) result.add(start + j)
            }
            return result
        }

        private fun item(
            material: Material,
            name: String,
            lore: List<String>
        ): ItemStack = applyMeta(ItemStack(material), name, lore)

        private fun namedItem(
            material: Material,
            name: String
        ): ItemStack = item(material, name, emptyList())

        private fun applyMeta(
            stack: ItemStack,
            name: String,
            lore: List<String>
        ): ItemStack {
            // Items without meta are returned unchanged; lore is only set when non-empty, so
            // filler panes carry no lore.
            val meta = stack.itemMeta ?: return stack
            meta.setDisplayName(colorize(name))
            if (lore.isNotEmpty()) meta.lore = lore.map { colorize(it) }
            stack.itemMeta = meta
            return stack
        }

        private fun colorize(text: String): String =
            ChatColor.translateAlternateColorCodes('&', text)
    }

    /**
     * Slot-to-action map; slots absent from it, such as filler panes and the header, resolve to
     * null.
     */
    private val actions = HashMap<Int, MenuAction>()
    private val inventory: Inventory =
        Bukkit.createInventory(this, 54, colorize("&8ServerBooster &7» &fModules"))

    override fun getInventory(): Inventory = inventory

    fun getAction(slot: Int): MenuAction? = actions[slot]

    private fun getPageCount(): Int {
        val count = plugin.moduleManager.modules.size
        // Ceiling division with a minimum of one page: 0 modules give 1 page, 21 give 1, 22 give
        // 2.
        return maxOf(1, (count + SLOTS_PER_PAGE - 1) / SLOTS_PER_PAGE)
    }

    fun refresh() {
        // Both the inventory and the actions are cleared so no item or slot binding from an
        // earlier render survives.
        inventory.clear()
        actions.clear()
        fillBackground()
        drawHeader()
        drawModules()
        drawButtons()
    }

    private fun fillBackground() {
        val filler = namedItem(Material.GRAY_STAINED_GLASS_PANE, " ")
        for (i in 0 until 54) inventory.setItem(i, filler.clone())
    }

    private fun drawHeader() {
        val active = plugin.moduleManager.getRunningModuleNames().size
        val total = plugin.moduleManager.modules.size
        // The TPS lookup is wrapped so a failure shows "?" instead of breaking the render.
        val tps = try {
            String.format("%.2f", plugin.currentTps())
        } catch (_: Exception) {
            "?"
        }
        val head = item(
            Material.NETHER_STAR,
            "&b&lServerBooster",
            listOf(
                "&8▪ &7Version &f${plugin.description.version}",
                "&8▪ &7Modules active &f$active&7/&f$total",
                "&8▪ &7Server TPS &f$tps",
                "",
                "&7Changes apply instantly.",
                "&7No &f/sb reload &7required."
            )
        )
        inventory.setItem(4, head)
    }

    private fun drawModules() {
        val all = plugin.moduleManager.modules
        // Page n shows modules n*21 to n*21+20; a page past the end shows no modules.
        val pageItems = all
            .drop(page * SLOTS_PER_PAGE)
            .take(SLOTS_PER_PAGE)

        val slots = centeredSlots(pageItems.size)
        for ((i, module) in pageItems.withIndex()) {
            inventory.setItem(slots[i], moduleItem(module))
            actions[slots[i]] = MenuAction.ToggleModule(module.id)
        }
    }

    private fun moduleItem(module: Module): ItemStack {
        val configEnabled = plugin.moduleManager.isEnabledInConfig(module)
        val running = module.isRunning()
        val available = module.evaluateSupport()
        val textures =
            if (configEnabled && available) "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2I5MzIyMDgxMDU2YzYyZWQ4YTdlOGM1NzMxOGFjNWMxMjBjMThlN2IwMGMyZDkwMzk0N2RiMTk2ZGZhM2YyNyJ9fX0="
            else "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTRjZmI5MTFkZjM0OTAxZTMwMTdiZmY3NWMzMDI4ZmYxYjY2NzNjYjU2YjNkNjY5ZmU5NTdjNjRhZDQwY2FkZCJ9fX0="
        val stack = HeadTextures.getHead(textures)
        // Unsupported wins over config state, so an unavailable module is grey even if enabled in
        // config.
        val colour = when {
            !available -> "&8&l"
            configEnabled -> "&a&l"
            else -> "&c&l"
        }

        val lore = ArrayList<String>()
        lore.add("&8&m                              ")
        for (line in module.description) lore.add(if (line.isEmpty()) "" else "&7$line")
        lore.add("")

        if (!available) {
            lore.add("&8▪ &7Status  &8● &8UNAVAILABLE")
            lore.add("&8▪ &7Reason  &f${module.unsupportedReason}")
        } else {
            lore.add(
                if (configEnabled) "&8▪ &7Status  &a● &aENABLED"
                else "&8▪ &7Status  &c● &cDISABLED"
            )
            // A warning line appears only when config and runtime state disagree, e.g. enabled in
            // config but not running.
            if (configEnabled != running) {
                lore.add(
                    if (running) "&8▪ &e⚠ Running, pending restart to stop"
                    else "&8▪ &e⚠ Enabled in config but not running"
                )
            }
        }

        lore.add("&8▪ &7Config  &f${module.configFile}")
        lore.add("&8&m                              ")
        // The action hint follows the same priority as the colour; the slot still gets a
        // ToggleModule action even for unavailable modules.
        lore.add(
            when {
                !available -> "&8▸ Cannot be enabled on this server"
                configEnabled -> "&e▸ Click to disable"
                else -> "&e▸ Click to enable"
            }
        )
        return applyMeta(stack, colour + module.name, lore)
    }

    private fun drawButtons() {
        // The bottom row holds the controls: restore at 45, cleaner at 46, previous at 47, close
        // at 49, next at 51 and reload at 53.
        inventory.setItem(
            45, item(
                Material.LEAD,
                "&d&lRestore Vanilla Mob AI",
                listOf(
                    "&8&m                              ",
                    "&7Hands every mob ServerBooster",
                    "&7froze straight back to vanilla,",
                    "&7across all loaded worlds.",
                    "",
                    "&7Use this if mobs or pets look",
                    "&7stuck, or before uninstalling.",
                    "",
                    "&7Mobs held by other plugins are",
                    "&7never touched.",
                    "&8&m                              ",
                    "&e▸ Click to restore"
                )
            )
        )
        actions[45] = MenuAction.RestoreAi
        drawCleaner()
        inventory.setItem(49, item(Material.BARRIER, "&c&lClose", listOf("&7Closes this menu.")))
        actions[49] = MenuAction.Close
        inventory.setItem(
            53,
            item(
                Material.BOOK, "&6&lReload Configs", listOf(
                    "&8&m                              ",
                    "&7Re-reads every config file and",
                    "&7restarts the modules.",
                    "&8&m                              ",
                    "&e▸ Click to reload"
                )
            )
        )
        actions[53] = MenuAction.Reload

        val total = getPageCount()
        // page is zero-based, so the previous button's label shows page itself as the one-based
        // number of the page it opens; on page 1 it reads Page 1/total.
        if (page > 0) {
            inventory.setItem(
                47,
                item(Material.ARROW, "&f&lPrevious Page", listOf("&7Page &f$page&7/&f$total"))
            )
            actions[47] = MenuAction.OpenPage(page - 1)
        }
        // page + 2 is the one-based number of the next page, e.g. page 0 of 3 reads Page 2/3.
        if (page < total - 1) {
            inventory.setItem(
                51,
                item(Material.ARROW, "&f&lNext Page", listOf("&7Page &f${page + 2}&7/&f$total"))
            )
            actions[51] = MenuAction.OpenPage(page + 1)
        }
    }

    private fun drawCleaner() {
        // The cleaner module can be null, in which case stats is null too and the disabled lines
        // are shown, though the button stays clickable.
        val module = plugin.groundItemCleaner
        val settings = plugin.configManager.cleanerSettings
        // A failing scan is shown like a disabled module.
        val stats = module?.let { runCatching { it.stats() }.getOrNull() }

        val lore = ArrayList<String>()
        lore.add("&8&m                              ")
        lore.add("&7Removes dropped items that have")
        lore.add("&7been lying around for more than")
        lore.add("&f${settings.maxAgeSeconds} seconds&7.")
        lore.add("")
        lore.add("&7Only dropped items are touched.")
        lore.add("&7Armour stands, minecarts, frames")
        lore.add("&7and paintings are never removed.")
        lore.add("")

        if (stats != null) {
            lore.add("&8▪ &7On the ground   &f${stats.groundCount()}")
            lore.add("&8▪ &7Old enough      &a${stats.expiredCount()}")
            lore.add("&8▪ &7Too young       &f${stats.tooYoungCount()}")
            lore.add("&8▪ &7Protected       &f${stats.protectedCount()}")
            // The filtered line is only shown when at least one item was filtered.
            if (stats.filteredCount() > 0) {
                lore.add("&8▪ &7Filtered        &f${stats.filteredCount()}")
            }
        } else {
            lore.add("&8▪ &7Module is &cdisabled")
            lore.add("&8▪ &7Manual cleanup still works")
        }
        lore.add("&8&m                              ")
        lore.add("&e▸ Click to clean now")

        inventory.setItem(46, item(Material.HOPPER, "&6&lClean Ground Items", lore))
        actions[46] = MenuAction.CleanGround
    }
}
