package dev.cannon.pokepinks.battle

import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.party
import com.cobblemon.mod.common.util.pc
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import dev.cannon.pokepinks.storage.StorageBackend
import dev.cannon.pokepinks.util.Texts

import java.util.HashSet
import java.util.UUID

import net.minecraft.class_124
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/**
 * Moves Pokemon in and out of players' parties/PCs as whole save-JSON, and works through the
 * removals, deliveries and messages queued for a player in storage.
 */
class TransferService(private val storage: StorageBackend) {

	/** IDs of delivery rows already handed over during this run, so a row that is still
	 *  queued is never delivered twice. Lost on restart. */
	private val deliveredThisRun = HashSet<String>()

	fun serialize(server: MinecraftServer, pokemon: Pokemon): String =
		pokemon.saveToJSON(server.method_30611(), JsonObject()).toString()

	fun deserialize(server: MinecraftServer, json: String): Pokemon =
		Pokemon().loadFromJSON(server.method_30611(), JsonParser.parseString(json).asJsonObject)

	/** Hands a Pokemon to the player: party if there's room, PC otherwise.
	 *  Returns where it landed ("party" / "PC"), or null if both are full. */
	fun give(player: class_3222, pokemon: Pokemon): String? = when {
		// A false return from add means no room, so the PC is tried next. Null is returned only
		// when both refuse the Pokemon.
		player.party().add(pokemon) -> "party"
		player.pc().add(pokemon) -> "PC"
		else -> null
	}

	private fun hasPokemon(player: class_3222, pokemonUuid: UUID): Boolean =
		player.party().any { it.uuid == pokemonUuid } || player.pc().any { it.uuid == pokemonUuid }

	private fun findPokemon(player: class_3222, pokemonUuid: UUID) =
		player.party().firstOrNull { it.uuid == pokemonUuid } ?: player.pc().firstOrNull { it.uuid == pokemonUuid }

	/** Works through a player's queues: removals first, then deliveries, then messages. */
	fun processQueues(server: MinecraftServer, player: class_3222) {
		val playerUuid = player.method_5667().toString()

		// Removals.
		for (removal in storage.peekRemovals(playerUuid)) {
			try {
				val pokemonUuid = UUID.fromString(removal.pokemonUuid)
				val pokemon = findPokemon(player, pokemonUuid)
				if (pokemon != null) {
					// The Pokemon is removed from whichever store actually holds it.
					if (player.party().any { it.uuid == pokemon.uuid }) player.party().remove(pokemon)
					else player.pc().remove(pokemon)
				}
				// The row is deleted even when the Pokemon is not found, because it is already
				// gone. If parsing or removal throws, the row is kept and tried again on the next
				// pass.
				storage.deleteRemoval(removal.id) // removed now or already gone; done either way
			} catch (_: Exception) {
				// Leave queued; retried on the next pass.
			}
		}

		// Deliveries.
		for (delivery in storage.peekDeliveries(playerUuid)) {
			try {
				val pokemon = deserialize(server, delivery.pokemonJson)
				// Duplicate-safe: drop rows already handed over this run, or whose Pokemon
				// the player already holds.
				if (delivery.id in deliveredThisRun || hasPokemon(player, pokemon.uuid)) {
					storage.deleteDelivery(delivery.id)
					continue
				}
				val where = give(player, pokemon)
				if (where == null) {
					player.method_43496(
						Texts.msg(
							"A Pokemon is waiting for you (${Texts.describe(pokemon)}) but your party AND PC are full! " +
								"Free a slot and relog.", class_124.field_1061
						)
					)
					continue // stays queued for the next pass
				}
				// The ID is recorded right after the hand-over. If anything throws after this
				// point, a repeat delivery on the next pass is still blocked.
				deliveredThisRun.add(delivery.id)
				storage.deleteDelivery(delivery.id)
				val text = when (delivery.reason) {
					"RETURN" -> "Your PokePinks stake was returned to your $where: ${Texts.describe(pokemon)}"
					"REFUND_CRASH" ->
						"The server restarted during your PokePinks battle. Your Pokemon was returned to your $where: ${Texts.describe(pokemon)}"
					"PRIZE" -> "You won a PokePinks battle! Prize sent to your $where: ${Texts.describe(pokemon)}"
					else -> "Your PokePinks stake was returned to your $where: ${Texts.describe(pokemon)}"
				}
				player.method_43496(Texts.msg(text, class_124.field_1060))
			} catch (_: Exception) {
				player.method_43496(Texts.msg("A PokePinks delivery failed — contact staff. (${delivery.id})", class_124.field_1061))
			}
		}

		// Queued messages.
		try {
			// Unlike the other queues, messages are taken rather than peeked. If sending fails
			// partway, the remaining messages are lost.
			for (message in storage.takeMessages(playerUuid)) {
				player.method_43496(Texts.msg(message, class_124.field_1054))
			}
		} catch (_: Exception) {
			// Non-critical.
		}
	}
}
