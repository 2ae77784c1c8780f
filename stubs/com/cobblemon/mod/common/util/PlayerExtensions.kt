// Stand-in for the Pokemon mod's player helpers: the player's party and PC, and whether the
// player is in a battle.
package com.cobblemon.mod.common.util

import com.cobblemon.mod.common.api.storage.party.PokemonStores
import com.cobblemon.mod.common.battles.BattleRegistry
import net.minecraft.class_3222

fun class_3222.party() = PokemonStores.party(method_5667())
fun class_3222.pc() = PokemonStores.pc(method_5667())
fun class_3222.isInBattle() = BattleRegistry.battleOf(method_5667()) != null
