/*
 * Loads the mod's settings from pokepinks.json in the Fabric config directory, using defaults when
 * the file is absent or empty. Gson fills a default-constructed instance, so keys missing from the
 * file keep the values declared here. Every load then rewrites the file, pretty-printed, with the
 * full current settings.
 */
package dev.cannon.pokepinks.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Files
import java.nio.file.Path

class PokePinksConfig {
    var serverId: String = "server-1"
    var storage: String = "json"
    var mariadb: MariaDbSettings = MariaDbSettings()

    var permissionRoot: String = "pokepinks"
    /**
     * Each entry pairs a permission string with a cooldown length in seconds.
     */
    var cooldownRanks: List<CooldownRank> = listOf(
        CooldownRank("pokepinks.cooldown.champion", 300L),
        CooldownRank("pokepinks.cooldown.trainer", 1800L)
    )
    var defaultCooldownSeconds: Long = 3600L
    var challengeTimeoutSeconds: Long = 120L
    var maxLevelDifference: Int = 0
    var speciesBlacklist: List<String> = emptyList()
    var blockLegendaries: Boolean = false
    var blockMythicals: Boolean = false
    var blockUltraBeasts: Boolean = false

    var joinDeliveryDelaySeconds: Long = 5
    var auditRetentionDays: Int = 180
    var battleOnClones: Boolean = true
    var healBeforeBattle: Boolean = true
    var guiEnabled: Boolean = true
    var broadcastResults: Boolean = true
    var notifyStaffOnStrike: Boolean = true
    var jsonAuditCap: Int = 500

    class MariaDbSettings {
        var host: String = "127.0.0.1"
        var port: Int = 3306
        var database: String = "cobblemon_rejects"
        var user: String = "pokepinks"
        var password: String = "changeme"
        var tablePrefix: String = "pokepinks_"
    }

    /**
     * Because every parameter has a default, Kotlin generates a no-argument constructor that Gson
     * can use before setting fields.
     */
    class CooldownRank(
        var permission: String = "",
        var seconds: Long = 0L
    )

    companion object {
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()

        fun load(): PokePinksConfig {
            val path: Path = FabricLoader.getInstance().configDir.resolve("pokepinks.json")
            val config = if (Files.exists(path)) {
                Files.newBufferedReader(path).use { reader ->
                    GSON.fromJson(reader, PokePinksConfig::class.java) ?: PokePinksConfig()
                }
            } else {
                PokePinksConfig()
            }
            // The loaded or default config is always written back to disk
            Files.createDirectories(path.parent)
            // Rewriting the file adds any keys the file lacked, with their default values.
            Files.newBufferedWriter(path).use { writer -> GSON.toJson(config, writer) }
            return config
        }
    }
}
