package dev.cannon.pokepinks

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents

import dev.cannon.pokepinks.battle.TransferService
import dev.cannon.pokepinks.command.PokePinksCommand
import dev.cannon.pokepinks.config.PokePinksConfig
import dev.cannon.pokepinks.session.SessionManager
import dev.cannon.pokepinks.storage.JsonStorage
import dev.cannon.pokepinks.storage.MariaDbStorage
import dev.cannon.pokepinks.storage.StorageBackend

import net.fabricmc.api.DedicatedServerModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents

import org.slf4j.LoggerFactory

/**
 * Fabric entry point for the dedicated server. Config is loaded before storage is built, because
 * the backend choice and its settings come from the config.
 */
object PokePinks : DedicatedServerModInitializer {
	private val logger = LoggerFactory.getLogger("pokepinks")

	lateinit var config: PokePinksConfig
		private set
	lateinit var storage: StorageBackend
		private set
	lateinit var sessions: SessionManager
		private set

	/** False while storage failed to initialize — gameplay stands down. */
	@Volatile
	var storageAvailable: Boolean = false
		private set

	private var tickCounter = 0
	private var auditPurgeCounter = 0

	override fun onInitializeServer() {
		config = PokePinksConfig.load()
		startStorage()

		CommandRegistrationCallback.EVENT.register { dispatcher, _, _ -> PokePinksCommand.register(dispatcher) }

		// Recovery + audit purge run on server start.
		ServerLifecycleEvents.SERVER_STARTED.register { server ->
			if (!storageAvailable) tryInitStorage()
			// Startup recovery and the first purge need storage. If init fails here too, recovery
			// waits until a successful reload; a reload alone does not run it.
			if (storageAvailable) {
				sessions.recoverOnStart(server)
				purgeOldAudits()
			}
		}
		ServerLifecycleEvents.SERVER_STOPPING.register {
			if (storageAvailable) {
				try {
					storage.close()
				} catch (_: Exception) {
				}
			}
		}

		// Battle outcomes.
		CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.NORMAL) { event ->
			val player = event.battle.players.firstOrNull()
			player?.field_13995?.let { sessions.onBattleVictory(it, event) }
		}

		// Player disconnects.
		ServerPlayConnectionEvents.DISCONNECT.register { handler, server ->
			sessions.onPlayerDisconnect(server, handler.field_14140)
		}

		// Player joins.
		ServerPlayConnectionEvents.JOIN.register { handler, _, server ->
			if (storageAvailable) sessions.onPlayerJoin(server, handler.field_14140)
		}

		// Session tick, once per second.
		ServerTickEvents.END_SERVER_TICK.register { server ->
			if (++tickCounter >= 20) {
				tickCounter = 0
				if (storageAvailable) sessions.tick(server)

				// Audit purge, roughly once a day (86,400 one-second ticks).
				if (++auditPurgeCounter >= 86_400) {
					auditPurgeCounter = 0
					if (storageAvailable) purgeOldAudits()
				}
			}
		}

		logger.info(
			"PokePinks loaded — storage: ${config.storage} (" +
				(if (storageAvailable) "OK" else "UNAVAILABLE — mod disabled") +
				"), server-id: ${config.serverId}."
		)
	}

	/** Builds storage from the current config, tries it, and hands it to the session manager. */
	private fun startStorage() {
		storage = createStorage()
		tryInitStorage()
		val transferService = TransferService(storage)
		// The lambdas read config and storageAvailable on every call, so a reload with storage up,
		// or the retry on server start, reaches the session manager without rebuilding it.
		sessions = SessionManager({ config }, { storageAvailable }, storage, transferService)
	}

	/**
	 * Any exception leaves the mod disabled instead of crashing the server. The same call is used
	 * again on start and on reload.
	 */
	private fun tryInitStorage() {
		try {
			storage.init()
			storageAvailable = true
		} catch (e: Exception) {
			storageAvailable = false
			logger.error(
				"PokePinks storage (${config.storage}) failed to initialize. " +
					"PokePinks is DISABLED until storage is reachable — use /pokepinks reload to retry. " +
					"The server itself keeps running.",
				e
			)
		}
	}

	private fun purgeOldAudits() {
		val days = config.auditRetentionDays
		// A value of zero or less keeps audits forever.
		if (days <= 0) return
		try {
			// The cutoff is the current time minus days in milliseconds. For 30 days that is 30 ×
			// 86,400 × 1000 = 2,592,000,000 ms. The Long literals keep the product from
			// overflowing Int.
			storage.purgeAuditsBefore(System.currentTimeMillis() - days * 86_400L * 1000L)
		} catch (e: Exception) {
			logger.error("PokePinks audit purge failed", e)
		}
	}

	/**
	 * Re-read config; storage that was down is built again from it and retried, so corrected
	 * storage settings take effect. No session can have started while it was down.
	 */
	fun reloadConfig() {
		config = PokePinksConfig.load()
		if (!storageAvailable) startStorage()
	}

	/**
	 * The match ignores case. Any value other than "mariadb", including a typo, falls back to JSON
	 * storage.
	 */
	private fun createStorage(): StorageBackend = when (config.storage.lowercase()) {
		"mariadb" -> MariaDbStorage(config.mariadb)
		else -> JsonStorage(config.jsonAuditCap)
	}
}
