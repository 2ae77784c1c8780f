// Stand-in for the Pokemon mod's Pokemon storage: a six-slot party and a PC of fixed capacity
// (one box of 30) per player UUID.
package com.cobblemon.mod.common.api.storage.party

import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

open class PlayerPartyStore(val playerUUID: UUID) : Iterable<Pokemon> {
    private val slots = arrayOfNulls<Pokemon>(6)

    operator fun get(index: Int) = slots.getOrNull(index)
    fun set(index: Int, pokemon: Pokemon) { slots[index] = pokemon }
    fun occupied() = slots.count { it != null }
    override fun iterator() = slots.filterNotNull().iterator()

    /** Into the first free slot; false when the party is full. */
    fun add(pokemon: Pokemon): Boolean {
        val free = slots.indexOf(null)
        if (free < 0) return false
        slots[free] = pokemon
        return true
    }

    fun remove(pokemon: Pokemon): Boolean {
        val index = slots.indexOf(pokemon)
        if (index < 0) return false
        slots[index] = null
        return true
    }
}

/**
 * One box of 30 by default; Cobblemon's PC has many boxes.
 */
class PCStore(val playerUUID: UUID, private val capacity: Int = 30) : Iterable<Pokemon> {
    private val pokemon = ArrayList<Pokemon>()

    override fun iterator() = pokemon.toList().iterator()
    fun add(added: Pokemon) = pokemon.size < capacity && pokemon.add(added)
    fun remove(removed: Pokemon) = pokemon.remove(removed)
}

/** Every player's party and PC, by player UUID. */
object PokemonStores {
    val parties = ConcurrentHashMap<UUID, PlayerPartyStore>()
    val pcs = ConcurrentHashMap<UUID, PCStore>()

    fun party(uuid: UUID) = parties.getOrPut(uuid) { PlayerPartyStore(uuid) }
    fun pc(uuid: UUID) = pcs.getOrPut(uuid) { PCStore(uuid) }
}
