/*
 * Immutable log of one session: both players, each stake as summary and JSON, the outcome and an
 * optional winner.
 */
package dev.cannon.pokepinks.storage

class AuditRecord(
    val sessionId: String,
    val serverId: String,
    val timestamp: Long,
    val playerAUuid: String,
    val playerAName: String,
    val stakeASummary: String,
    val stakeAJson: String,
    val playerBUuid: String,
    val playerBName: String,
    val stakeBSummary: String,
    val stakeBJson: String,
    val outcome: String,
    val winnerUuid: String?,
)
