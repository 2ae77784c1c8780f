/*
 * One owner's Pokemon tied to a session; only status can change.
 */
package dev.cannon.pokepinks.storage

class EscrowRecord(
    val sessionId: String,
    val serverId: String,
    val ownerUuid: String,
    val ownerName: String,
    val pokemonJson: String,
    val summary: String,
    var status: String,
    val createdAt: Long,
)
