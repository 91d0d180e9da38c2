/*
 * Runs work on the server's scheduler in one of two ways: the standard Bukkit scheduler, or, when
 * the plugin reports Folia, the global region scheduler for sync work and the async scheduler for
 * async work, both reached by reflection. Every public method returns Any, which is a BukkitTask
 * on the Bukkit path and whatever the reflected call returns otherwise, so callers treat it as
 * opaque and pass it to cancelTask. The plugin instance and the Folia flag are read again on each
 * call. runOnMainThread connects coroutines to the sync path.
 */
package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import kotlin.coroutines.resumeWithException
import org.bukkit.Bukkit
import org.bukkit.scheduler.BukkitTask

object Scheduler {
    
    private val plugin: ServerBoosterPlugin
        get() = ServerBoosterPlugin.DebugLogger.instance()
    
    private val isFolia: Boolean
        get() = plugin.isFolia
    
    fun runSync(runnable: Runnable): Any {
        return if (isFolia) {
            runGlobalNow(runnable)
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable)
        }
    }
    
    fun runSyncDelayed(delay: Long, runnable: Runnable): Any {
        return if (isFolia) {
            scheduleGlobalDelayed(runnable, delay)
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, runnable, delay)
        }
    }
    
    fun runSyncRepeating(delay: Long, period: Long, runnable: Runnable): Any {
        return if (isFolia) {
            scheduleGlobalRepeating(runnable, delay, period)
        } else {
            Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period)
        }
    }
    
    fun runAsync(runnable: Runnable): Any {
        return if (isFolia) {
            runAsyncNow(runnable)
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable)
        }
    }
    
    fun runAsyncRepeating(delay: Long, period: Long, runnable: Runnable): Any {
        return if (isFolia) {
            scheduleAsyncRepeating(runnable, delay, period)
        } else {
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, delay, period)
        }
    }
    
    /**
     * A BukkitTask is cancelled directly; any other handle is cancelled through its public
     * no-argument cancel method if it has one. A null task does nothing, and any reflection
     * failure is swallowed, which leaves that task scheduled.
     */
    fun cancelTask(task: Any?) {
        when (task) {
            is BukkitTask -> task.cancel()
            else -> {
                try {
                    val cancelMethod = task?.javaClass?.getMethod("cancel")
                    cancelMethod?.invoke(task)
                } catch (e: Exception) {
                }
            }
        }
    }
    
    /**
     * Suspend function that runs a block on the main thread and returns result
     */
    suspend fun <T> runOnMainThread(block: () -> T): T {
        // On the primary thread the block runs inline; otherwise the coroutine suspends until
        // runSync has run the block, then resumes with its result or with the Exception it threw.
        // The cancellation handler passed to resume does nothing.
        return if (Bukkit.isPrimaryThread()) {
            block()
        } else {
            suspendCancellableCoroutine { cont ->
                runSync(Runnable {
                    try {
                        cont.resume(block()) { _ -> }
                    } catch (e: Exception) {
                        cont.resumeWithException(e)
                    }
                })
            }
        }
    }
    
    private fun runGlobalNow(runnable: Runnable): Any {
        val schedulerClass = Bukkit::class.java
        // The scheduler and method are looked up by name again on every call; invoking with a null
        // receiver works because getGlobalRegionScheduler is static on Bukkit.
        val getGlobalScheduler = schedulerClass.getMethod("getGlobalRegionScheduler")
        val scheduler = getGlobalScheduler.invoke(null)
        
        val runMethod = scheduler.javaClass.getMethod("run", org.bukkit.plugin.Plugin::class.java, Consumer::class.java)
        return runMethod.invoke(scheduler, plugin, Consumer<Any> { task -> runSyncTask(runnable, task) })
    }
    
    private fun scheduleGlobalDelayed(runnable: Runnable, delay: Long): Any {
        val schedulerClass = Bukkit::class.java
        val getGlobalScheduler = schedulerClass.getMethod("getGlobalRegionScheduler")
        val scheduler = getGlobalScheduler.invoke(null)
        
        val runDelayedMethod = scheduler.javaClass.getMethod("runDelayed", 
            org.bukkit.plugin.Plugin::class.java, Consumer::class.java, Long::class.javaPrimitiveType)
        // On this path a delay below 1 tick becomes 1, while the Bukkit path passes the delay
        // unchanged.
        return runDelayedMethod.invoke(scheduler, plugin, Consumer<Any> { task -> runDelayedTask(runnable, task) }, delay.coerceAtLeast(1))
    }
    
    private fun scheduleGlobalRepeating(runnable: Runnable, delay: Long, period: Long): Any {
        val schedulerClass = Bukkit::class.java
        val getGlobalScheduler = schedulerClass.getMethod("getGlobalRegionScheduler")
        val scheduler = getGlobalScheduler.invoke(null)
        
        val runAtFixedRateMethod = scheduler.javaClass.getMethod("runAtFixedRate",
            org.bukkit.plugin.Plugin::class.java, Consumer::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
        // Only the initial delay is raised to at least 1 tick; the period is passed through as
        // given.
        return runAtFixedRateMethod.invoke(scheduler, plugin, Consumer<Any> { task -> runRepeatingTask(runnable, task) }, delay.coerceAtLeast(1), period)
    }
    
    private fun runAsyncNow(runnable: Runnable): Any {
        val schedulerClass = Bukkit::class.java
        val getAsyncScheduler = schedulerClass.getMethod("getAsyncScheduler")
        val scheduler = getAsyncScheduler.invoke(null)
        
        val runNowMethod = scheduler.javaClass.getMethod("runNow", org.bukkit.plugin.Plugin::class.java, Consumer::class.java)
        return runNowMethod.invoke(scheduler, plugin, Consumer<Any> { task -> runAsyncTask(runnable, task) })
    }
    
    private fun scheduleAsyncRepeating(runnable: Runnable, delay: Long, period: Long): Any {
        val schedulerClass = Bukkit::class.java
        val getAsyncScheduler = schedulerClass.getMethod("getAsyncScheduler")
        val scheduler = getAsyncScheduler.invoke(null)
        
        val runAtFixedRateMethod = scheduler.javaClass.getMethod("runAtFixedRate",
            org.bukkit.plugin.Plugin::class.java, Consumer::class.java, Long::class.javaPrimitiveType, 
            Long::class.javaPrimitiveType, TimeUnit::class.java)
        
        // ticks to milliseconds, 50 ms per tick
        val delayMs = delay * 50
        val periodMs = period * 50
        // A delay of 20 ticks and a period of 5 ticks become 1000 ms and 250 ms; a zero delay
        // becomes 1 ms, and the period is not clamped.
        return runAtFixedRateMethod.invoke(scheduler, plugin, Consumer<Any> { task -> runAsyncRepeatingTask(runnable, task) }, 
            delayMs.coerceAtLeast(1), periodMs, TimeUnit.MILLISECONDS)
    }
    
    /**
     * The five wrappers differ only in name; each ignores the task handle that Folia passes in and
     * runs the runnable on the scheduler thread that invoked it.
     */
    private fun runSyncTask(runnable: Runnable, task: Any?) {
        runnable.run()
    }
    
    private fun runDelayedTask(runnable: Runnable, task: Any?) {
        runnable.run()
    }
    
    private fun runRepeatingTask(runnable: Runnable, task: Any?) {
        runnable.run()
    }
    
    private fun runAsyncTask(runnable: Runnable, task: Any?) {
        runnable.run()
    }
    
    private fun runAsyncRepeatingTask(runnable: Runnable, task: Any?) {
        runnable.run()
    }
}
