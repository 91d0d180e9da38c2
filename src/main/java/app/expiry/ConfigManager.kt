package app.expiry

import dev.symetia.serverbooster.ServerBoosterPlugin
import org.bukkit.configuration.file.YamlConfiguration
import java.io.File

/** Holds every config file of the data folder, writing the default of each one that is missing. */
class ConfigManager(private val plugin: ServerBoosterPlugin) {

    companion object {
        val FILES = listOf(
            "config.yml", "config_entity_limiter.yml", "config_optimize_entities.yml", "config_holo.yml",
            "chunks_optimizer.yml", "chunk_block_limits.yml", "config_villager_optimizer.yml",
            "config_hopper_optimizer.yml", "config_redstone_limiter.yml", "config_tps.yml",
            "config_item_cleaner.yml", "web.yml"
        )
    }

    class GeneralSettings(val language: String, val debug: Boolean)
    class LanguageSettings(val language: String)
    class CleanerSettings(val maxAgeSeconds: Int, val perRunCap: Int)
    class WorldSettings(val worldNames: List<String>)
    class CommandConfig(val commandGroups: List<CommandGroup>)

    private val files = HashMap<String, YamlConfiguration>()
    lateinit var generalSettings: GeneralSettings
    lateinit var limiterSettings: LanguageSettings
    lateinit var cleanerSettings: CleanerSettings
    lateinit var worldSettings: WorldSettings
    lateinit var commandConfig: CommandConfig
    lateinit var chunkOptimizerConfig: ChunkOptimizerConfig

    fun load() {
        for (name in FILES) {
            val file = File(plugin.dataFolder, name)
            if (!file.exists()) plugin.saveResource(name, false)
            files[name] = YamlConfiguration.loadConfiguration(file)
        }
        val general = file("config.yml")
        generalSettings = GeneralSettings(general.getString("language", "en")!!, general.getBoolean("debug"))
        limiterSettings = LanguageSettings(file("config_entity_limiter.yml").getString("language", "en")!!)
        val cleaner = file("config_item_cleaner.yml")
        cleanerSettings = CleanerSettings(cleaner.getInt("max-age-seconds", 300), cleaner.getInt("per-run-cap", 500))
        worldSettings = WorldSettings(file("config_optimize_entities.yml").getStringList("worlds"))
        commandConfig = CommandConfig(CommandGroup.load(file("config_tps.yml")))
        chunkOptimizerConfig = ChunkOptimizerConfig(file("chunks_optimizer.yml"))
    }

    /**
     * The module files are edited in place by ConfigWriter, so there is nothing in memory to write
     * back: saving takes every file in again as it now is, for what starts next.
     */
    fun save() = load()

    /** One config file as last loaded, for the module that owns it. */
    fun file(name: String): YamlConfiguration = files.getValue(name)
}

/** A named list of console commands that TpsCommandRunner runs while TPS is under [minTps]. */
class CommandGroup(val name: String, val minTps: Double, val intervalTicks: Long, val entries: List<Entry>) {
    class Entry(val command: String, val delayTicks: Long)

    companion object {
        fun load(config: YamlConfiguration): List<CommandGroup> =
            config.getMapList("tps-commands.groups").map { group ->
                CommandGroup(
                    group["name"].toString(),
                    (group["min-tps"] as? Number)?.toDouble() ?: 0.0,
                    (group["interval-ticks"] as? Number)?.toLong() ?: 6000L,
                    (group["commands"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map {
                        Entry(it["command"].toString(), (it["delay-ticks"] as? Number)?.toLong() ?: 0L)
                    }
                )
            }
    }
}

/** chunks_optimizer.yml: one option for each part of the chunk optimizer. */
class ChunkOptimizerConfig(private val config: YamlConfiguration) {
    class Cooldown(private val enabled: Boolean, private val cooldownTicks: Int) {
        fun enabled() = enabled
        fun cooldownTicks() = cooldownTicks
    }

    fun isPacketThrottlingEnabled() = config.getBoolean("packet-throttling.enabled")
    fun isIdleUnloadingEnabled() = config.getBoolean("idle-unloading.enabled")
    fun isBlockPhysicsEnabled() = config.getBoolean("elytra-nerf.enabled")
    fun worlds() = config.getStringList("elytra-nerf.worlds")
    fun riptide() = Cooldown(config.getBoolean("elytra-nerf.riptide.enabled"), config.getInt("elytra-nerf.riptide.cooldown-ticks"))
    fun firework() = Cooldown(config.getBoolean("elytra-nerf.firework.enabled"), config.getInt("elytra-nerf.firework.cooldown-ticks"))
    fun debug() = config.getBoolean("elytra-nerf.debug")
}
