package dev.cannon.pokepinks.storage

import java.util.UUID

/**
 * Persistence abstraction for escrow, deliveries, removals, discipline,
 * cooldowns, audits and queued messages.
 *
 * Escrows are looked up per serverId.
 */
interface StorageBackend {

    /**
     * init may throw ClassNotFoundException, so implementations may load a driver class by name;
     * callers must be ready for that failure.
     */
    @Throws(ClassNotFoundException::class)
    fun init()
    fun close()

    // ---- Settlement ----

    /** Persist escrow records for a session. */
    fun saveEscrow(records: List<EscrowRecord>)

    /**
     * Settle a session: record its terminal [status] together with the
     * pending deliveries and pending removals it produces.
     */
    fun settleSession(
        sessionId: String,
        status: String,
        deliveries: List<PendingDelivery>,
        removals: List<PendingRemoval>,
    )

    /** Not-yet-settled escrows for a server. */
    fun unsettledEscrows(serverId: String): List<EscrowRecord>

    /**
     * Peek returns pending deliveries without removing them; each is removed separately with
     * deleteDelivery once handled.
     */
    fun peekDeliveries(playerUuid: String): List<PendingDelivery>
    fun deleteDelivery(id: String)

    /**
     * Removals follow the same peek-then-delete pattern as deliveries, one id at a time.
     */
    fun peekRemovals(playerUuid: String): List<PendingRemoval>
    fun deleteRemoval(id: String)

    // ---- Strikes / discipline ----

    fun addStrike(playerUuid: String, reason: String): Int
    fun strikes(playerUuid: String): Int
    fun pardon(playerUuid: String)

    // ---- Staff bans ----

    fun setBanned(playerUuid: String, banned: Boolean)
    fun isBanned(playerUuid: String): Boolean

    // ---- Cooldown ----

    fun setLastBattle(playerUuid: String, epochSeconds: Long)
    fun lastBattle(playerUuid: String): Long

    // ---- Audit ----

    fun addAudit(record: AuditRecord)
    /** @param playerUuid filter to one player, or null for all (staff view). */
    fun audits(playerUuid: String?, page: Int, pageSize: Int): List<AuditRecord>

    // ---- Maintenance ----

    /** Delete audit rows older than [epochMillis]. */
    fun purgeAuditsBefore(epochMillis: Long)

    // ---- Message queue ----

    fun queueMessage(playerUuid: String, message: String)
    /**
     * Unlike the peek methods, take returns the player's queued messages in a single call.
     */
    fun takeMessages(playerUuid: String): List<String>

    companion object {
        // The canonical string form of a UUID is the key format all playerUuid parameters expect.
        fun uuid(u: UUID) = u.toString()
    }
}
