// Stand-in for the Pokemon mod's battles: a registry of running battles and a builder for 1v1
// player battles. Stand-in Pokemon have no HP or moves, so cloning and healing change nothing;
// the host ends a battle through the console (`win`, `end`).
package com.cobblemon.mod.common.battles

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.isInBattle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_3222

enum class BattleFormat { GEN_9_SINGLES }

/** One side of a battle: a player and the Pokemon they brought. */
class BattleActor(val uuid: UUID, val pokemon: List<Pokemon>)

class PokemonBattle(val battleId: UUID, val players: List<class_3222>, val actors: List<BattleActor>) {
    var ended = false
}

class BattleStartResult(private val battle: PokemonBattle?, val error: String?) {
    fun ifSuccessful(action: (PokemonBattle) -> Unit) = apply { battle?.let(action) }
    fun ifErrored(action: (String) -> Unit) = apply { error?.let(action) }
}

object BattleRegistry {
    val battles = ConcurrentHashMap<UUID, PokemonBattle>()

    fun getBattle(id: UUID) = battles[id]
    fun battleOf(player: UUID) = battles.values.firstOrNull { battle -> battle.actors.any { it.uuid == player } }

    fun end(battle: PokemonBattle) {
        battle.ended = true
        battles.remove(battle.battleId)
    }
}

object BattleBuilder {
    /** Registers a battle of the two players, each with the party [partyAccessor] hands over. */
    fun pvp1v1(
        player1: class_3222, player2: class_3222,
        leadingPokemonPlayer1: UUID?, leadingPokemonPlayer2: UUID?,
        battleFormat: BattleFormat, cloneParties: Boolean, healFirst: Boolean,
        partyAccessor: (class_3222) -> PlayerPartyStore,
    ): BattleStartResult {
        val players = listOf(player1, player2)
        val leads = listOf(leadingPokemonPlayer1, leadingPokemonPlayer2)
        if (players.any { it.isInBattle() }) return BattleStartResult(null, "A player is already in a battle.")
        // battleFormat, cloneParties and healFirst are ignored, so actors hold the live party,
        // unlike Cobblemon.
        val actors = players.mapIndexed { i, player ->
            val party = partyAccessor(player).toList()
            if (leads[i] != null && party.none { it.uuid == leads[i] }) {
                return BattleStartResult(null, "The lead Pokemon is not in ${player.profile.name}'s party.")
            }
            BattleActor(player.method_5667(), party)
        }
        val battle = PokemonBattle(UUID.randomUUID(), players, actors)
        BattleRegistry.battles[battle.battleId] = battle
        return BattleStartResult(battle, null)
    }
}
