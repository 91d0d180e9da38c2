// Stand-in for the Bukkit API's scheduler, written from the plugin's calls: not the real server.
// Tasks fall due by server tick; sync ones run on the ticking thread, async ones on a thread pool.
package org.bukkit.scheduler

import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level

interface BukkitTask {
    val taskId: Int
    val isCancelled: Boolean
    fun cancel()
}

class BukkitScheduler {
    private inner class Task(val plugin: Plugin, val runnable: Runnable, var nextRun: Long, val period: Long, val async: Boolean) : BukkitTask {
        override val taskId = ids.incrementAndGet()
        override var isCancelled = false
        override fun cancel() { isCancelled = true; tasks.remove(this) }
    }

    private val ids = AtomicInteger()
    private val tasks = CopyOnWriteArrayList<Task>()
    private val pool = Executors.newCachedThreadPool { Thread(it, "Scheduler async").apply { isDaemon = true } }

    private fun add(plugin: Plugin, runnable: Runnable, delay: Long, period: Long, async: Boolean): BukkitTask =
        Task(plugin, runnable, Bukkit.getCurrentTick() + maxOf(1L, delay), period, async).also { tasks += it }

    fun runTask(plugin: Plugin, task: Runnable) = add(plugin, task, 0, -1, false)
    fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long) = add(plugin, task, delay, -1, false)
    fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long) = add(plugin, task, delay, period, false)
    fun runTaskAsynchronously(plugin: Plugin, task: Runnable) = add(plugin, task, 0, -1, true)
    fun runTaskTimerAsynchronously(plugin: Plugin, task: Runnable, delay: Long, period: Long) = add(plugin, task, delay, period, true)
    fun cancelTasks(plugin: Plugin) = tasks.filter { it.plugin === plugin }.forEach { it.cancel() }

    /** Runs what is due at [tick]; called by the server once a tick, on the main thread. */
    fun runDue(tick: Long) {
        for (task in tasks.filter { it.nextRun <= tick }) {
            if (task.period > 0) task.nextRun = tick + task.period else tasks.remove(task)
            if (task.async) pool.execute(task.runnable)
            else try {
                task.runnable.run()
            } catch (e: Exception) {
                Bukkit.server.logger.log(Level.WARNING, "Task ${task.taskId} of ${task.plugin.name} failed", e)
            }
        }
    }
}
