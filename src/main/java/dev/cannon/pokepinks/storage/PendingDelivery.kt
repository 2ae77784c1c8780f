/*
 * Holds one stored Pokémon owed to a player, keyed by id.
 */
package dev.cannon.pokepinks.storage

class PendingDelivery(
    val id: String,
    val playerUuid: String,
    val pokemonJson: String,
    val reason: String,
)
