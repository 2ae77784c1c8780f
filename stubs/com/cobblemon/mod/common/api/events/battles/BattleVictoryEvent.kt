// Stand-in for the Pokemon mod's battle victory event: the battle and its winning actors.
package com.cobblemon.mod.common.api.events.battles

import com.cobblemon.mod.common.battles.BattleActor
import com.cobblemon.mod.common.battles.PokemonBattle

class BattleVictoryEvent(val battle: PokemonBattle, val winners: List<BattleActor>)
