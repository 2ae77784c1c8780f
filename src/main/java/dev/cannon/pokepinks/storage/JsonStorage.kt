/*
 * Keeps every storage record in one in-memory DataFile object that is loaded from
 * pokepinks/data.json in the Fabric config directory and rewritten whole after each change. Every
 * public method runs under one lock, so reads and writes never interleave with a flush. init
 * should run before any other call; otherwise the first write replaces an existing file with
 * whatever is in memory.
 */
package dev.cannon.pokepinks.storage

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Everything in one pretty-printed JSON file. */
class JsonStorage(private val auditCap: Int) : StorageBackend {

    private val gson = GsonBuilder().setPrettyPrinting().create()
    private val path = FabricLoader.getInstance().configDir.resolve("pokepinks").resolve("data.json")
    private val lock = Any()

    private class DataFile {
        val escrows = mutableListOf<EscrowRecord>()
        val deliveries = mutableListOf<PendingDelivery>()
        val removals = mutableListOf<PendingRemoval>()
        val strikes = mutableMapOf<String, StrikeRecord>()
        val bans = mutableSetOf<String>()
        val lastBattles = mutableMapOf<String, Long>()
        val audits = mutableListOf<AuditRecord>()
        val messages = mutableMapOf<String, MutableList<String>>()
    }

    /**
     * Replaced wholesale by init, so no other reference to the old object may be kept.
     */
    private var data = DataFile()

    override fun init() {
        synchronized(lock) {
            if (Files.exists(path)) {
                // A file that parses to null, such as an empty one, falls back to a fresh empty
                // DataFile.
                Files.newBufferedReader(path).use { data = gson.fromJson(it, DataFile::class.java) ?: DataFile() }
            } else {
                Files.createDirectories(path.parent)
                // Writes an empty file at once so the next init finds and loads it.
                flush()
            }
        }
    }

    override fun close() = synchronized(lock) { flush() }

    // Writes to a temp file first, then moves it over the real one (atomically when supported).
    private fun flush() {
        // The temp file sits in the same directory as the target, so the move stays on one
        // filesystem.
        val tmp = path.resolveSibling("data.json.tmp")
        Files.createDirectories(path.parent)
        Files.newBufferedWriter(tmp).use { gson.toJson(data, it) }
        try {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            // Any failure of the atomic move is retried as a plain replace.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    override fun saveEscrow(records: List<EscrowRecord>) = synchronized(lock) {
        data.escrows += records
        flush()
    }

    override fun settleSession(
        sessionId: String, status: String,
        deliveries: List<PendingDelivery>, removals: List<PendingRemoval>,
    ) = synchronized(lock) {
        // Escrows given a status other than "ESCROWED" are dropped by the removeIf below, so
        // settling with, say, "RETURNED" deletes the session's records.
        data.escrows.filter { it.sessionId == sessionId }.forEach { it.status = status }
        // Skipping ids already queued lets a repeated settle for the same session add nothing
        // twice.
        deliveries.forEach { d -> if (data.deliveries.none { it.id == d.id }) data.deliveries += d }
        removals.forEach { r -> if (data.removals.none { it.id == r.id }) data.removals += r }
        data.escrows.removeIf { it.status != "ESCROWED" }
        flush()
    }

    override fun unsettledEscrows(serverId: String) = synchronized(lock) {
        data.escrows.filter { it.serverId == serverId && it.status == "ESCROWED" }.toList()
    }

    override fun peekDeliveries(playerUuid: String) = synchronized(lock) {
        data.deliveries.filter { it.playerUuid == playerUuid }.toList()
    }

    override fun deleteDelivery(id: String) = synchronized(lock) {
        if (data.deliveries.removeIf { it.id == id }) flush()
    }

    override fun peekRemovals(playerUuid: String) = synchronized(lock) {
        data.removals.filter { it.playerUuid == playerUuid }.toList()
    }

    override fun deleteRemoval(id: String) = synchronized(lock) {
        if (data.removals.removeIf { it.id == id }) flush()
    }

    override fun addStrike(playerUuid: String, reason: String): Int = synchronized(lock) {
        // A new record starts at zero, so a player's first strike returns 1.
        val rec = data.strikes.getOrPut(playerUuid) { StrikeRecord(playerUuid, 0, "", 0L) }
        rec.count += 1
        rec.lastReason = reason
        rec.updatedAt = System.currentTimeMillis()
        flush()
        rec.count
    }

    /**
     * A player with no record, or one pardoned, reports 0.
     */
    override fun strikes(playerUuid: String) = synchronized(lock) { data.strikes[playerUuid]?.count ?: 0 }

    override fun pardon(playerUuid: String) = synchronized(lock) {
        data.strikes.remove(playerUuid)
        flush()
    }

    override fun setBanned(playerUuid: String, banned: Boolean) = synchronized(lock) {
        if (banned) data.bans += playerUuid else data.bans -= playerUuid
        flush()
    }

    override fun isBanned(playerUuid: String) = synchronized(lock) { playerUuid in data.bans }

    override fun setLastBattle(playerUuid: String, epochSeconds: Long) = synchronized(lock) {
        data.lastBattles[playerUuid] = epochSeconds
        flush()
    }

    override fun lastBattle(playerUuid: String) = synchronized(lock) { data.lastBattles[playerUuid] ?: 0L }

    override fun addAudit(record: AuditRecord) = synchronized(lock) {
        data.audits += record
        // Trims from the front, the oldest entries; with a cap of 3, adding a fourth audit removes
        // the first.
        while (data.audits.size > auditCap) data.audits.removeAt(0)
        flush()
    }

    override fun audits(playerUuid: String?, page: Int, pageSize: Int) = synchronized(lock) {
        // Results are newest first, and page is zero-based: page 1 with pageSize 10 skips the 10
        // newest matches.
        data.audits.asReversed()
            .filter { playerUuid == null || it.playerAUuid == playerUuid || it.playerBUuid == playerUuid }
            .drop(page * pageSize).take(pageSize)
    }

    override fun purgeAuditsBefore(epochMillis: Long) = synchronized(lock) {
        // The file is only rewritten when at least one audit was removed.
        if (data.audits.removeIf { it.timestamp < epochMillis }) flush()
    }

    override fun queueMessage(playerUuid: String, message: String) = synchronized(lock) {
        data.messages.getOrPut(playerUuid) { mutableListOf() } += message
        flush()
    }

    override fun takeMessages(playerUuid: String): List<String> = synchronized(lock) {
        // Removing the list both returns and clears the messages, so each queued message is handed
        // out once.
        val msgs = data.messages.remove(playerUuid) ?: emptyList()
        if (msgs.isNotEmpty()) flush()
        msgs
    }
}
