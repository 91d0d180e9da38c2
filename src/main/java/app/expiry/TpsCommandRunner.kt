/*
 * Runs configured console command groups while server TPS is low. The constructor starts a
 * repeating task every 20 ticks, which checks each group against its TPS threshold and its own
 * interval. cancelTask stops that task.
 */
package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.Bukkit
import java.util.concurrent.ConcurrentHashMap

class TpsCommandRunner(private val plugin: ServerBoosterPlugin) {

    /**
     * A getter, so each check reads the current command config.
     */
    private val groupConfig get() = plugin.configManager.commandConfig
    private val lastRunTicks = ConcurrentHashMap<String, Long>()
    private var task: Any? = null

    init {
        schedule()
    }

    private fun schedule() {
        task = Scheduler.runSyncRepeating(20L, 20L) {
            runDueGroups()
        }
    }

    fun cancelTask() {
        Scheduler.cancelTask(task)
    }

    private fun runDueGroups() {
        val tps = plugin.currentTps()
        val currentTick = Bukkit.getCurrentTick()

        for (group in groupConfig.commandGroups) {
            if (tps >= group.minTps) continue

            // A group that has never run counts from tick 0. With an interval of 600 and a last
            // run at tick 1200, it is skipped at tick 1780 (gap 580) and runs at tick 1800.
            val lastRun = lastRunTicks[group.name] ?: 0L
            if (currentTick - lastRun < group.intervalTicks) continue

            runGroup(group, tps)
            // Recorded once the entries are dispatched or scheduled, not when the delayed ones
            // finish.
            lastRunTicks[group.name] = currentTick.toLong()
        }
    }

    private fun runGroup(group: CommandGroup, tps: Double) {
        for (entry in group.entries) {
            // {tps} becomes the value with two decimals, so 17.456 gives "17.46".
            val command = entry.command.replace("{tps}", String.format("%.2f", tps))
            // Entries with zero or negative delay dispatch at once; the others are scheduled with
            // their delay.
            if (entry.delayTicks <= 0) {
                dispatchCommand(command)
            } else {
                Scheduler.runSyncDelayed(entry.delayTicks) {
                    dispatchCommand(command)
                }
            }
        }

        ServerBoosterPlugin.debug("Executed command group '${group.name}' at TPS: $tps")
    }

    private fun dispatchCommand(command: String) {
        // Failures are logged as warnings, so one bad command does not stop the rest of the group.
        try {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)
        } catch (e: Exception) {
            plugin.logger.warning("Failed to execute command '$command': ${e.message}")
        }
    }
}
