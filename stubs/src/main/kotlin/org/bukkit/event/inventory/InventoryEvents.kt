// Stand-in for the Bukkit API's inventory events, written from the plugin's calls: not the real server.
package org.bukkit.event.inventory

import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.InventoryView

abstract class InventoryEvent(val view: InventoryView) : Event()

/** [rawSlot] counts the top inventory's slots first, then the bottom one's. */
class InventoryClickEvent(view: InventoryView, val rawSlot: Int) : InventoryEvent(view), Cancellable {
    override var isCancelled = false
    var result = Result.DEFAULT
    val whoClicked get() = view.player
}

class InventoryDragEvent(view: InventoryView) : InventoryEvent(view), Cancellable {
    override var isCancelled = false
    var result = Result.DEFAULT
}

class InventoryCloseEvent(view: InventoryView) : InventoryEvent(view) {
    val player get() = view.player
}
