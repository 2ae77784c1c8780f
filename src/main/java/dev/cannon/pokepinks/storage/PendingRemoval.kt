/*
 * Records one Pokémon to take from a player, keyed by id.
 */
package dev.cannon.pokepinks.storage

class PendingRemoval(
    val id: String,
    val playerUuid: String,
    val pokemonUuid: String,
)
