// Stand-in for the Pokemon mod's Pokemon icon item.
package com.cobblemon.mod.common.item

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_1792
import net.minecraft.class_1799

object PokemonItem {
    private val ITEM = class_1792("pokemon_model")

    /**
     * Ignores the Pokemon, unlike Cobblemon's, which shows it.
     */
    fun from(pokemon: Pokemon, count: Int = 1) = class_1799(ITEM, count)
}
