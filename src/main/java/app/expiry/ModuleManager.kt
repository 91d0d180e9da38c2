/*
 * Builds a fixed registry of optional server features, each described by a Module value that
 * bundles its YAML file and toggle key with lambdas for checking support, starting, stopping and
 * reporting whether it runs. Live state sits in nullable fields on the plugin object: start
 * lambdas store a new component there, stop lambdas shut it down and set the field back to null,
 * and isRunning just tests for non-null. At startup enableConfiguredModules reads each toggle from
 * disk and starts the supported modules, and disableModules stops whatever is running. Toggling
 * writes the flipped value to the file first, then stops and restarts the module so the live state
 * follows the file.
 */
package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import dev.symetia.serverbooster.optimizer.EntityOptimizer
import dev.symetia.serverbooster.optimizer.GroundItemCleaner
import dev.symetia.serverbooster.web.WebConfig
import dev.symetia.serverbooster.web.WebServer
import java.io.File
import org.bukkit.configuration.file.YamlConfiguration

class ModuleManager(private val plugin: ServerBoosterPlugin) {

    /**
     * Built once, when the manager is constructed. The list order is the order in which modules
     * are started and stopped.
     */
    val modules: List<Module> = createModules()

    /**
     * Ids must stay unique, because findModule returns the first match. Values such as
     * unsupportedReason are computed here, once, when the list is built. For example, the entity
     * optimizer's reason reads plugin.isFolia at construction time, while its evaluateSupport
     * lambda reads it again on every call.
     */
    private fun createModules(): List<Module> = listOf(
        Module(
            id = "entity_limiter",
            name = "Entity Limiter",
            configFile = "config_entity_limiter.yml",
            toggleKey = "enabled",
            description = listOf(
                "Caps how many mobs may spawn per chunk",
                "and per area, with optional age and",
                "breeding limits.",
                "",
                "Existing mobs are never removed when",
                "you switch this off."
            ),
            evaluateSupport = { true },
            unsupportedReason = "",
            onStart = {
                plugin.entityLimiter = EntityLimiter(plugin)
            },
            onStop = {
                plugin.entityLimiter?.stop()
                plugin.entityLimiter = null
            },
            isRunning = { plugin.entityLimiter != null }
        ),

        Module(
            id = "entity_optimizer",
            name = "Entity Optimizer",
            configFile = "config_optimize_entities.yml",
            toggleKey = "enabled",
            description = listOf(
                "Freezes AI and ticking for mobs that no",
                "player is near, then wakes them back up",
                "on approach.",
                "",
                "Switching this off immediately restores",
                "vanilla AI on every mob it had frozen,",
                "so behaviour returns to normal at once."
            ),
            evaluateSupport = {
                ServerVersion.isAtLeastMinor(14) && !plugin.isFolia
            },
            unsupportedReason = if (plugin.isFolia) "Not compatible with Folia"
                                else "Requires Minecraft 1.14+",
            onStart = {
                val optimizer = EntityOptimizer(plugin)
                optimizer.start()
                plugin.entityOptimizer = optimizer
            },
            onStop = {
                plugin.entityOptimizer?.stop()
                plugin.entityOptimizer = null
                val restored = plugin.aiRestoreListener?.restoreAllWorlds() ?: 0
                if (restored > 0) {
                    // restoreAllWorlds runs after the optimizer has been stopped and cleared. A
                    // null listener counts as 0 restored, so nothing is logged.
                    plugin.logger.info("Restored vanilla AI on $restored additional entities")
                }
            },
            isRunning = { plugin.entityOptimizer != null }
        ),

        Module(
            id = "hologram_items",
            name = "Item Holograms",
            configFile = "config_holo.yml",
            toggleKey = "enabled",
            description = listOf(
                "Merges dropped items into one entity with",
                "a floating name and count, supporting",
                "stacks far beyond 64.",
                "",
                "Respects region plugins such as Residence",
                "when they deny item pickup."
            ),
            evaluateSupport = { true },
            unsupportedReason = "",
            onStart = {
                plugin.itemMerger = ItemMerger(plugin)
            },
            onStop = {
                plugin.itemMerger?.stop()
                plugin.itemMerger = null
            },
            isRunning = { plugin.itemMerger != null },
            onDisable = {
                val count = plugin.itemMerger?.revertAll() ?: 0
                if (count > 0) {
                    // onDisable is called only from applyToggle when a module is switched off, and
                    // it runs before onStop, so revertAll still sees the live itemMerger.
                    // disableModules never calls onDisable, so shutting the plugin down does not
                    // revert merged stacks.
                    plugin.logger.info("Converted $count merged item stacks back to vanilla")
                }
            }
        ),

        Module(
            id = "chunk_optimizer",
            name = "Chunk Optimizer",
            configFile = "chunks_optimizer.yml",
            toggleKey = "enabled",
            description = listOf(
                "Master switch for chunk packet throttling,",
                "the block physics lag detector, idle chunk",
                "unloading and the elytra nerf.",
                "",
                "Each of those still has its own option",
                "inside the config file."
            ),
            evaluateSupport = { true },
            unsupportedReason = "",
            onStart = {
                val config = plugin.configManager.chunkOptimizerConfig
                if (config.isPacketThrottlingEnabled()) {
                    // Each sub-component is created only when its own option is on. With packet
                    // throttling on and the other two off, only the throttler is set, and
                    // isRunning is true. With all three off, onStart completes but isRunning stays
                    // false.
                    plugin.chunkPacketThrottler = ChunkPacketThrottler(plugin)
                }
                if (config.isIdleUnloadingEnabled()) {
                    // shutdown, not stop, is the matching call in onStop for this component and
                    // for the physics detector.
                    plugin.idleChunkUnloader = IdleChunkUnloader(plugin)
                }
                if (ServerVersion.isAtLeastMinor(9) && config.isBlockPhysicsEnabled()) {
                    // The physics detector also needs a server minor version of at least 9. That
                    // check comes before the config option is read.
                    plugin.blockPhysicsLagDetector = BlockPhysicsLagDetector(plugin)
                }
            },
            onStop = {
                plugin.chunkPacketThrottler?.stop()
                plugin.chunkPacketThrottler = null
                plugin.idleChunkUnloader?.shutdown()
                plugin.idleChunkUnloader = null
                plugin.blockPhysicsLagDetector?.shutdown()
                plugin.blockPhysicsLagDetector = null
            },
            isRunning = {
                plugin.chunkPacketThrottler != null
                    || plugin.idleChunkUnloader != null
                    || plugin.blockPhysicsLagDetector != null
            }
        ),

        Module(
            id = "chunk_block_limiter",
            name = "Chunk Block Limiter",
            configFile = "chunk_block_limits.yml",
            toggleKey = "enabled",
            description = listOf(
                "Limits how many of a given block type can",
                "exist in one chunk, to stop hopper and",
                "piston farms from wrecking tick times."
            ),
            evaluateSupport = { true },
            unsupportedReason = "",
            onStart = {
                plugin.chunkBlockLimiter = ChunkBlockLimiter(plugin)
            },
            onStop = {
                plugin.chunkBlockLimiter?.stop()
                plugin.chunkBlockLimiter = null
            },
            isRunning = { plugin.chunkBlockLimiter != null }
        ),

        Module(
            id = "villager_optimizer",
            name = "Villager Optimizer",
            configFile = "config_villager_optimizer.yml",
            toggleKey = "enabled",
            description = listOf(
                "Puts villagers that cannot reach a",
                "workstation to sleep, keeping trades and",
                "restocking intact.",
                "",
                "Villagers wake up on interaction or damage."
            ),
            evaluateSupport = { true },
            unsupportedReason = "",
            onStart = {
                plugin.villagerOptimizer = VillagerOptimizer(plugin)
            },
            onStop = {
                plugin.villagerOptimizer?.stop()
                plugin.villagerOptimizer = null
            },
            isRunning = { plugin.villagerOptimizer != null }
        ),

        Module(
            id = "hopper_optimizer",
            name = "Hopper Optimizer",
            configFile = "config_hopper_optimizer.yml",
            toggleKey = "enabled",
            description = listOf(
                "Moves items between containers in bulk",
                "instead of one per tick, with an atomic",
                "anti-dupe guard.",
                "",
                "Composters, minecarts and other special",
                "blocks are always left to vanilla."
            ),
            evaluateSupport = { true },
            unsupportedReason = "",
            onStart = {
                plugin.hopperOptimizer = HopperOptimizer(plugin)
            },
            onStop = {
                plugin.hopperOptimizer?.stop()
                plugin.hopperOptimizer = null
            },
            isRunning = { plugin.hopperOptimizer != null }
        ),

        Module(
            id = "redstone_limiter",
            name = "Redstone Tick Limiter",
            configFile = "config_redstone_limiter.yml",
            toggleKey = "enabled",
            description = listOf(
                "Throttles runaway redstone once a chunk",
                "exceeds its update budget, and reports",
                "which chunks are the worst offenders."
            ),
            evaluateSupport = { true },
            unsupportedReason = "",
            onStart = {
                plugin.redstoneLimiter = RedstoneLimiter(plugin)
            },
            onStop = {
                plugin.redstoneLimiter?.stop()
                plugin.redstoneLimiter = null
            },
            isRunning = { plugin.redstoneLimiter != null }
        ),

        Module(
            id = "tps_commands",
            name = "TPS Commands",
            configFile = "config_tps.yml",
            toggleKey = "tps-commands.enabled",
            description = listOf(
                "Runs the console commands you configure",
                "when TPS falls below a threshold.",
                "",
                "Off by default - review the command list",
                "before switching it on."
            ),
            evaluateSupport = { true },
            unsupportedReason = "",
            onStart = {
                plugin.tpsCommandRunner = TpsCommandRunner(plugin)
            },
            onStop = {
                plugin.tpsCommandRunner?.cancelTask()
                plugin.tpsCommandRunner = null
            },
            isRunning = { plugin.tpsCommandRunner != null }
        ),

        Module(
            id = "item_cleaner",
            name = "Ground Item Cleaner",
            configFile = "config_item_cleaner.yml",
            toggleKey = "enabled",
            description = listOf(
                "Removes dropped items left on the ground",
                "for longer than the configured age.",
                "",
                "Only dropped items are ever touched -",
                "armour stands, minecarts, item frames",
                "and paintings are a different entity",
                "type and cannot be selected.",
                "",
                "Off by default. Deleting player items",
                "is destructive, so it is your call."
            ),
            evaluateSupport = {
                !plugin.isFolia
            },
            unsupportedReason = "Not compatible with Folia",
            onStart = {
                val cleaner = GroundItemCleaner(plugin)
                cleaner.start()
                plugin.groundItemCleaner = cleaner
            },
            onStop = {
                plugin.groundItemCleaner?.stop()
                plugin.groundItemCleaner = null
            },
            isRunning = { plugin.groundItemCleaner != null }
        ),

        Module(
            id = "web_monitor",
            name = "Web Dashboard",
            configFile = "web.yml",
            toggleKey = "enabled",
            description = listOf(
                "Local web panel showing TPS, entities,",
                "hopper and redstone activity.",
                "",
                "EXPERIMENTAL. Keep it behind a firewall",
                "or reverse proxy."
            ),
            evaluateSupport = { true },
            unsupportedReason = "",
            onStart = {
                val config = WebConfig.load(File(plugin.dataFolder, "web.yml"))
                if (config.enabled) {
                    // The server starts only when the loaded WebConfig reports enabled; otherwise
                    // nothing is stored and isRunning stays false. The field is assigned after
                    // start returns, so a start that throws leaves webServer null.
                    val server = WebServer(plugin, config)
                    server.start()
                    plugin.webServer = server
                }
            },
            onStop = {
                plugin.webServer?.stop()
                plugin.webServer = null
            },
            isRunning = { plugin.webServer != null }
        )
    )

    /**
     * Linear search over the registry. Returns null for an unknown id, which callers turn into
     * ToggleNotFound.
     */
    fun findModule(id: String): Module? = modules.firstOrNull { it.id == id }

    /**
     * Reads the toggle straight from disk on every call, not from the live state. A missing path,
     * a directory, a missing key or any exception while loading all read as false. Parse problems
     * therefore count as disabled rather than as errors.
     */
    fun isEnabledInConfig(module: Module): Boolean {
        val file = File(plugin.dataFolder, module.configFile)
        if (!file.isFile) return false
        return try {
            YamlConfiguration.loadConfiguration(file)
                .getBoolean(module.toggleKey, false)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A module is tried only when its file says enabled. An unsupported module is logged with its
     * reason and skipped. Throwable is caught around each onStart, so a module that fails,
     * including with a linkage error, does not stop the later modules from starting.
     */
    fun enableConfiguredModules() {
        for (module in modules) {
            if (isEnabledInConfig(module)) {
                if (!module.evaluateSupport()) {
                    plugin.logger.warning("${module.name} skipped: ${module.unsupportedReason}")
                    continue
                }
                try {
                    module.onStart()
                    plugin.logger.info("${module.name} module enabled")
                } catch (e: Throwable) {
                    plugin.logger.warning("Failed to start ${module.name}: ${e.message}")
                }
            }
        }
    }

    /**
     * Only modules whose isRunning is true get onStop. A failure is logged and the loop moves on,
     * so one broken module does not leave the others running.
     */
    fun disableModules() {
        for (module in modules) {
            if (module.isRunning()) {
                try {
                    module.onStop()
                } catch (e: Throwable) {
                    plugin.logger.warning("Failed to stop ${module.name}: ${e.message}")
                }
            }
        }
    }

    /**
     * Names come back in registry order and reflect the live fields, not the config files.
     */
    fun getRunningModuleNames(): List<String> =
        modules.filter { it.isRunning() }.map { it.name }

    /**
     * The new value is the negation of what the file says, not of the live state. If the file says
     * true but the module failed to start, toggling writes false and takes the disable path.
     */
    fun toggleModule(id: String): ToggleResult {
        val module = findModule(id) ?: return ToggleResult.ToggleNotFound
        return applyToggle(id, !isEnabledInConfig(module))
    }

    private fun applyToggle(
        id: String,
        enable: Boolean
    ): ToggleResult {
        // Looked up again because applyToggle takes only the id.
        val module = findModule(id) ?: return ToggleResult.ToggleNotFound

        // Support is checked only when enabling. Disabling is always allowed, so an unsupported
        // module can still be switched off.
        if (enable && !module.evaluateSupport()) {
            return ToggleResult.Refused(module.unsupportedReason)
        }

        val file = File(plugin.dataFolder, module.configFile)
        // The file is written before any live change. If the write fails, nothing is stopped or
        // started and the module stays as it was.
        if (!ConfigWriter.replaceYamlValue(file, module.toggleKey, enable)) {
            return ToggleResult.Failed("could not write ${module.toggleKey} in ${module.configFile}")
        }

        // Any exception from here on is reported as Failed, even though the new toggle value has
        // already been written to the file.
        return try {
            plugin.configManager.save()

            // onDisable runs before onStop because hooks such as revertAll need the component
            // still assigned.
            if (!enable) {
                module.onDisable?.invoke()
            }

            // Stopping also happens when enabling, so an instance that is already running is
            // replaced rather than duplicated. Enabling a running module runs onStop, then a fresh
            // onStart.
            if (module.isRunning()) {
                module.onStop()
            }

            if (enable) {
                module.onStart()
            }

            // Success carries the requested value, even when onStart created nothing because an
            // inner option was off.
            ToggleResult.Success(enable)
        } catch (e: Exception) {
            plugin.logger.warning("Failed to apply toggle for ${module.name}: ${e.message}")
            ToggleResult.Failed(e.message ?: "unknown error")
        }
    }
}
