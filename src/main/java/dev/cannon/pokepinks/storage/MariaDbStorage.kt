/*
 * Stores escrowed battle stakes, pending deliveries and removals, strikes, bans, cooldowns, audit
 * records and queued messages in MariaDB tables whose names share a configured prefix. Every
 * public method holds one shared lock and runs its SQL through withConn, which uses the cached
 * connection or opens a new one. The other methods query tables that init creates. saveEscrow and
 * settleSession turn off auto-commit to group their statements, while every other write commits
 * statement by statement. settleSession marks a session's escrow rows and queues delivery and
 * removal rows, which the peek and delete methods later drain per player.
 */
package dev.cannon.pokepinks.storage

import dev.cannon.pokepinks.config.PokePinksConfig
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException

/**
 * MariaDB implementation. Holds a single lazily-(re)opened connection,
 * runs CREATE TABLE IF NOT EXISTS on [init] so a fresh empty database is
 * provisioned on first start. Atomicity for [saveEscrow] and [settleSession]
 * comes from a DB transaction.
 */
class MariaDbStorage(private val settings: PokePinksConfig.MariaDbSettings) : StorageBackend {

    /**
     * Stays null until first use. withConn resets it to null after a failure, and it is read and
     * written only inside synchronized(lock) blocks.
     */
    private var connection: Connection? = null
    /**
     * Each override holds this lock for its whole call, so only one statement runs on the shared
     * connection at a time. JVM monitors are reentrant, which lets addStrike call strikes while
     * already holding it.
     */
    private val lock = Any()
    /**
     * The prefix is spliced into the SQL text of every table name rather than bound as a
     * parameter, so a prefix of "pp_" makes the escrow table pp_escrow.
     */
    private val p = settings.tablePrefix

    private fun openConnection(): Connection {
        val url = "jdbc:mariadb://${settings.host}:${settings.port}/${settings.database}" +
                "?useUnicode=true&characterEncoding=utf8"
        // Caching the result in the field lets later conn() calls reuse it. This method does not
        // close any earlier connection; withConn does that before calling it on the retry path.
        connection = DriverManager.getConnection(url, settings.user, settings.password)
        return connection!!
    }

    /**
     * The cached connection is reused unless it is null or reports itself closed. isClosed only
     * reflects an explicit close, so a dropped link is noticed only when a statement throws inside
     * withConn.
     */
    private fun conn(): Connection = connection?.takeIf { !it.isClosed } ?: openConnection()

    /** Run [block] with one retry on a fresh connection if the first call throws an [SQLException]. */
    private fun <T> withConn(block: (Connection) -> T): T {
        return try {
            block(conn())
        } catch (first: SQLException) {
            // Closing the failed connection is best effort, and any error is ignored so that the
            // retry still runs.
            try { connection?.close() } catch (_: Exception) {}
            connection = null
            // The second attempt is not guarded. Another SQLException propagates to the caller,
            // and exceptions other than SQLException from the first attempt are never retried.
            block(openConnection())
        }
    }

    override fun init(): Unit = synchronized(lock) {
        // A missing driver fails here with ClassNotFoundException, before any connection is
        // attempted.
        Class.forName("org.mariadb.jdbc.Driver")
        // Because of IF NOT EXISTS, running this on a database that already has the tables changes
        // nothing, including the columns of existing tables. The escrow key (session_id,
        // owner_uuid) allows one stake per owner per session, and its server and status index
        // serves unsettledEscrows.
        withConn { c ->
            c.createStatement().use { st ->
                st.executeUpdate("""CREATE TABLE IF NOT EXISTS ${p}escrow (
                            session_id VARCHAR(36) NOT NULL,
                            server_id VARCHAR(64) NOT NULL,
                            owner_uuid VARCHAR(36) NOT NULL,
                            owner_name VARCHAR(48) NOT NULL,
                            pokemon_json MEDIUMTEXT NOT NULL,
                            summary VARCHAR(255) NOT NULL,
                            status VARCHAR(16) NOT NULL,
                            created_at BIGINT NOT NULL,
                            PRIMARY KEY (session_id, owner_uuid),
                            INDEX idx_escrow_server (server_id, status)
                        )""")
                // The primary key on id is what lets INSERT IGNORE in settleSession skip a
                // delivery that is already queued.
                st.executeUpdate("""CREATE TABLE IF NOT EXISTS ${p}deliveries (
                            id VARCHAR(80) PRIMARY KEY,
                            player_uuid VARCHAR(36) NOT NULL,
                            pokemon_json MEDIUMTEXT NOT NULL,
                            reason VARCHAR(32) NOT NULL,
                            INDEX idx_del_player (player_uuid)
                        )""")
                // Removal ids are unique for the same reason, so settleSession's INSERT IGNORE
                // cannot queue a removal twice.
                st.executeUpdate("""CREATE TABLE IF NOT EXISTS ${p}removals (
                            id VARCHAR(80) PRIMARY KEY,
                            player_uuid VARCHAR(36) NOT NULL,
                            pokemon_uuid VARCHAR(36) NOT NULL,
                            INDEX idx_rem_player (player_uuid)
                        )""")
                // Strikes hold one row per player, with the count kept up to date by the upsert in
                // addStrike.
                st.executeUpdate("""CREATE TABLE IF NOT EXISTS ${p}strikes (
                            player_uuid VARCHAR(36) PRIMARY KEY,
                            count INT NOT NULL DEFAULT 0,
                            last_reason VARCHAR(255) NOT NULL DEFAULT '',
                            updated_at BIGINT NOT NULL DEFAULT 0
                        )""")
                // A ban is just the presence of a row, with no other data stored.
                st.executeUpdate("""CREATE TABLE IF NOT EXISTS ${p}bans (
                            player_uuid VARCHAR(36) PRIMARY KEY
                        )""")
                // Cooldowns hold one row per player, overwritten by setLastBattle.
                st.executeUpdate("""CREATE TABLE IF NOT EXISTS ${p}cooldowns (
                            player_uuid VARCHAR(36) PRIMARY KEY,
                            last_battle BIGINT NOT NULL
                        )""")
                // The auto-increment id records insertion order, which audits uses for its
                // newest-first sort. winner_uuid is the only nullable column.
                st.executeUpdate("""CREATE TABLE IF NOT EXISTS ${p}audit (
                            id BIGINT AUTO_INCREMENT PRIMARY KEY,
                            session_id VARCHAR(36) NOT NULL,
                            server_id VARCHAR(64) NOT NULL,
                            timestamp BIGINT NOT NULL,
                            a_uuid VARCHAR(36) NOT NULL, a_name VARCHAR(48) NOT NULL,
                            a_summary VARCHAR(255) NOT NULL, a_json MEDIUMTEXT NOT NULL,
                            b_uuid VARCHAR(36) NOT NULL, b_name VARCHAR(48) NOT NULL,
                            b_summary VARCHAR(255) NOT NULL, b_json MEDIUMTEXT NOT NULL,
                            outcome VARCHAR(24) NOT NULL,
                            winner_uuid VARCHAR(36) NULL,
                            INDEX idx_audit_a (a_uuid), INDEX idx_audit_b (b_uuid),
                            INDEX idx_audit_ts (timestamp)
                        )""")
                // Each message gets its own id, so takeMessages can delete exactly the rows it
                // read.
                st.executeUpdate("""CREATE TABLE IF NOT EXISTS ${p}messages (
                            id BIGINT AUTO_INCREMENT PRIMARY KEY,
                            player_uuid VARCHAR(36) NOT NULL,
                            message TEXT NOT NULL,
                            INDEX idx_msg_player (player_uuid)
                        )""")
            }
        }
    }

    /**
     * The field keeps the closed connection, and a later call through conn() sees isClosed and
     * opens a new one. Closing therefore does not stop later use.
     */
    override fun close(): Unit = synchronized(lock) {
        try { connection?.close() } catch (_: Exception) {}
    }

    /**
     * All records go in one batch inside one transaction; a duplicate session and owner pair fails
     * on the primary key, the batch is rolled back whole, and withConn then retries the whole batch.
     */
    override fun saveEscrow(records: List<EscrowRecord>): Unit = synchronized(lock) {
        withConn { c ->
            val previousAutoCommit = c.autoCommit
            // With auto-commit off, the batched inserts become visible only at the commit.
            c.autoCommit = false
            try {
                c.prepareStatement(
                    "INSERT INTO ${p}escrow (session_id, server_id, owner_uuid, owner_name, pokemon_json, summary, status, created_at) " +
                            "VALUES (?,?,?,?,?,?,?,?)"
                ).use { ps ->
                    for (r in records) {
                        // Parameter positions follow the column list above, and status and
                        // createdAt are stored exactly as given.
                        ps.setString(1, r.sessionId); ps.setString(2, r.serverId)
                        ps.setString(3, r.ownerUuid); ps.setString(4, r.ownerName)
                        ps.setString(5, r.pokemonJson); ps.setString(6, r.summary)
                        ps.setString(7, r.status); ps.setLong(8, r.createdAt)
                        ps.addBatch()
                    }
                    ps.executeBatch()
                }
                c.commit()
            } catch (e: Exception) {
                try { c.rollback() } catch (_: Exception) {}
                // The exception is rethrown after rollback so that withConn can retry when it is
                // an SQLException.
                throw e
            } finally {
                // Without this step, later single-statement methods on the same connection would
                // run inside an open transaction and never commit.
                try { c.autoCommit = previousAutoCommit } catch (_: Exception) {}
            }
        }
    }

    override fun settleSession(
        sessionId: String, status: String, deliveries: List<PendingDelivery>, removals: List<PendingRemoval>
    ) = synchronized(lock) {
        withConn { c ->
            val previousAutoCommit = c.autoCommit
            c.autoCommit = false
            try {
                // This updates every owner's row for the session, whatever its current status. A
                // session with no rows matches zero rows and raises no error.
                c.prepareStatement("UPDATE ${p}escrow SET status = ? WHERE session_id = ?").use { ps ->
                    ps.setString(1, status); ps.setString(2, sessionId); ps.executeUpdate()
                }
                // Empty lists skip their statement entirely.
                if (deliveries.isNotEmpty()) {
                    // INSERT IGNORE silently drops a delivery whose id already exists, so running
                    // the settlement again for the same ids adds no duplicates.
                    c.prepareStatement("INSERT IGNORE INTO ${p}deliveries (id, player_uuid, pokemon_json, reason) VALUES (?,?,?,?)").use { ps ->
                        for (d in deliveries) {
                            ps.setString(1, d.id); ps.setString(2, d.playerUuid)
                            ps.setString(3, d.pokemonJson); ps.setString(4, d.reason)
                            ps.addBatch()
                        }
                        ps.executeBatch()
                    }
                }
                if (removals.isNotEmpty()) {
                    // Duplicate removal ids are skipped in the same way.
                    c.prepareStatement("INSERT IGNORE INTO ${p}removals (id, player_uuid, pokemon_uuid) VALUES (?,?,?)").use { ps ->
                        for (r in removals) {
                            ps.setString(1, r.id); ps.setString(2, r.playerUuid); ps.setString(3, r.pokemonUuid)
                            ps.addBatch()
                        }
                        ps.executeBatch()
                    }
                }
                // The status change and all queued rows commit together, and any failure before
                // this point rolls all of them back.
                c.commit()
            } catch (e: Exception) {
                try { c.rollback() } catch (_: Exception) {}
                throw e
            } finally {
                // Restore the connection's previous auto-commit mode.
                try { c.autoCommit = previousAutoCommit } catch (_: Exception) {}
            }
        }
    }

    override fun unsettledEscrows(serverId: String): List<EscrowRecord> = synchronized(lock) {
        withConn { c ->
            val out = mutableListOf<EscrowRecord>()
            // Rows with any status other than ESCROWED, such as those already changed by
            // settleSession, are left out.
            c.prepareStatement("SELECT * FROM ${p}escrow WHERE server_id = ? AND status = 'ESCROWED'").use { ps ->
                ps.setString(1, serverId)
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        // Constructor arguments follow the column order of the escrow table.
                        out.add(
                            EscrowRecord(
                                rs.getString("session_id"), rs.getString("server_id"), rs.getString("owner_uuid"),
                                rs.getString("owner_name"), rs.getString("pokemon_json"), rs.getString("summary"),
                                rs.getString("status"), rs.getLong("created_at")
                            )
                        )
                    }
                }
            }
            out
        }
    }

    /**
     * Reading does not consume the rows; each one stays until deleteDelivery removes it by id.
     */
    override fun peekDeliveries(playerUuid: String): List<PendingDelivery> = synchronized(lock) {
        withConn { c ->
            val out = mutableListOf<PendingDelivery>()
            c.prepareStatement("SELECT * FROM ${p}deliveries WHERE player_uuid = ?").use { ps ->
                ps.setString(1, playerUuid)
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        out.add(PendingDelivery(rs.getString("id"), rs.getString("player_uuid"), rs.getString("pokemon_json"), rs.getString("reason")))
                    }
                }
            }
            out
        }
    }

    override fun deleteDelivery(id: String): Unit = synchronized(lock) {
        // Deleting an unknown id affects zero rows and raises no error.
        withConn { c -> c.prepareStatement("DELETE FROM ${p}deliveries WHERE id = ?").use { ps -> ps.setString(1, id); ps.executeUpdate() } }
    }

    /**
     * This has the same read-without-consuming pattern as peekDeliveries, paired with
     * deleteRemoval.
     */
    override fun peekRemovals(playerUuid: String): List<PendingRemoval> = synchronized(lock) {
        withConn { c ->
            val out = mutableListOf<PendingRemoval>()
            c.prepareStatement("SELECT * FROM ${p}removals WHERE player_uuid = ?").use { ps ->
                ps.setString(1, playerUuid)
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        out.add(PendingRemoval(rs.getString("id"), rs.getString("player_uuid"), rs.getString("pokemon_uuid")))
                    }
                }
            }
            out
        }
    }

    override fun deleteRemoval(id: String): Unit = synchronized(lock) {
        withConn { c -> c.prepareStatement("DELETE FROM ${p}removals WHERE id = ?").use { ps -> ps.setString(1, id); ps.executeUpdate() } }
    }

    /**
     * A player's first strike inserts count 1, and each later one adds 1 and overwrites
     * last_reason and updated_at. For example, starting from no row, two calls return 1 and then
     * 2.
     */
    override fun addStrike(playerUuid: String, reason: String): Int = synchronized(lock) {
        withConn { c ->
            c.prepareStatement(
                "INSERT INTO ${p}strikes (player_uuid, count, last_reason, updated_at) VALUES (?,1,?,?) " +
                        "ON DUPLICATE KEY UPDATE count = count + 1, last_reason = VALUES(last_reason), updated_at = VALUES(updated_at)"
            ).use { ps ->
                ps.setString(1, playerUuid); ps.setString(2, reason); ps.setLong(3, System.currentTimeMillis())
                // updated_at is stored in milliseconds, while setLastBattle takes seconds.
                ps.executeUpdate()
            }
        }
        // The count is read back through strikes(), in its own withConn, so a retry of the read
        // never repeats the increment; the lock keeps other calls on this storage from running in
        // between.
        strikes(playerUuid)
    }

    override fun strikes(playerUuid: String): Int = synchronized(lock) {
        withConn { c ->
            c.prepareStatement("SELECT count FROM ${p}strikes WHERE player_uuid = ?").use { ps ->
                ps.setString(1, playerUuid)
                // A player with no row, whether never struck or pardoned, reads 0.
                ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
            }
        }
    }

    /**
     * Removing the row resets the count, so the next addStrike starts again at 1.
     */
    override fun pardon(playerUuid: String): Unit = synchronized(lock) {
        withConn { c -> c.prepareStatement("DELETE FROM ${p}strikes WHERE player_uuid = ?").use { ps -> ps.setString(1, playerUuid); ps.executeUpdate() } }
    }

    override fun setBanned(playerUuid: String, banned: Boolean): Unit = synchronized(lock) {
        // Banning twice is a no-op because of INSERT IGNORE, and unbanning a player who is not
        // banned deletes nothing.
        val sql = if (banned) "INSERT IGNORE INTO ${p}bans (player_uuid) VALUES (?)" else "DELETE FROM ${p}bans WHERE player_uuid = ?"
        withConn { c -> c.prepareStatement(sql).use { ps -> ps.setString(1, playerUuid); ps.executeUpdate() } }
    }

    override fun isBanned(playerUuid: String): Boolean = synchronized(lock) {
        // The result is true when any row exists for the player.
        withConn { c -> c.prepareStatement("SELECT 1 FROM ${p}bans WHERE player_uuid = ?").use { ps -> ps.setString(1, playerUuid); ps.executeQuery().use { it.next() } } }
    }

    /**
     * The upsert replaces any earlier value, so only the latest battle time is kept.
     */
    override fun setLastBattle(playerUuid: String, epochSeconds: Long): Unit = synchronized(lock) {
        withConn { c ->
            c.prepareStatement("INSERT INTO ${p}cooldowns (player_uuid, last_battle) VALUES (?,?) ON DUPLICATE KEY UPDATE last_battle = VALUES(last_battle)").use { ps ->
                ps.setString(1, playerUuid); ps.setLong(2, epochSeconds); ps.executeUpdate()
            }
        }
    }

    override fun lastBattle(playerUuid: String): Long = synchronized(lock) {
        // A player with no row reads 0L, which looks like a battle at the epoch start.
        withConn { c -> c.prepareStatement("SELECT last_battle FROM ${p}cooldowns WHERE player_uuid = ?").use { ps -> ps.setString(1, playerUuid); ps.executeQuery().use { if (it.next()) it.getLong(1) else 0L } } }
    }

    /**
     * Thirteen parameters map in order onto the column list, with A's four fields first and then
     * B's four.
     */
    override fun addAudit(record: AuditRecord): Unit = synchronized(lock) {
        withConn { c ->
            c.prepareStatement(
                "INSERT INTO ${p}audit (session_id, server_id, timestamp, a_uuid, a_name, a_summary, a_json, b_uuid, b_name, b_summary, b_json, outcome, winner_uuid) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, record.sessionId); ps.setString(2, record.serverId); ps.setLong(3, record.timestamp)
                ps.setString(4, record.playerAUuid); ps.setString(5, record.playerAName); ps.setString(6, record.stakeASummary); ps.setString(7, record.stakeAJson)
                ps.setString(8, record.playerBUuid); ps.setString(9, record.playerBName); ps.setString(10, record.stakeBSummary); ps.setString(11, record.stakeBJson)
                ps.setString(12, record.outcome); ps.setString(13, record.winnerUuid)
                ps.executeUpdate()
            }
        }
    }

    override fun audits(playerUuid: String?, page: Int, pageSize: Int): List<AuditRecord> = synchronized(lock) {
        withConn { c ->
            val where = if (playerUuid != null) "WHERE a_uuid = ? OR b_uuid = ?" else ""
            val out = mutableListOf<AuditRecord>()
            // Pages count from zero and sort by id, newest first. Page 2 with pageSize 20 gives
            // OFFSET 40, which is rows 41 to 60.
            c.prepareStatement("SELECT * FROM ${p}audit $where ORDER BY id DESC LIMIT ? OFFSET ?").use { ps ->
                var i = 1
                // The counter i is needed because the optional WHERE adds two placeholders. With a
                // player, LIMIT and OFFSET bind at positions 3 and 4; without one, at 1 and 2.
                if (playerUuid != null) { ps.setString(i++, playerUuid); ps.setString(i++, playerUuid) }
                ps.setInt(i++, pageSize); ps.setInt(i, page * pageSize)
                ps.executeQuery().use { rs ->
                    while (rs.next()) out.add(AuditRecord(
                        rs.getString("session_id"), rs.getString("server_id"), rs.getLong("timestamp"),
                        rs.getString("a_uuid"), rs.getString("a_name"), rs.getString("a_summary"), rs.getString("a_json"),
                        rs.getString("b_uuid"), rs.getString("b_name"), rs.getString("b_summary"), rs.getString("b_json"),
                        rs.getString("outcome"), rs.getString("winner_uuid")
                    ))
                }
            }
            out
        }
    }

    override fun purgeAuditsBefore(epochMillis: Long): Unit = synchronized(lock) {
        // The comparison is strict, so a record whose timestamp equals the cutoff is kept.
        withConn { c -> c.prepareStatement("DELETE FROM ${p}audit WHERE timestamp < ?").use { ps -> ps.setLong(1, epochMillis); ps.executeUpdate() } }
    }

    override fun queueMessage(playerUuid: String, message: String): Unit = synchronized(lock) {
        // The auto-increment id is assigned here, and takeMessages later deletes by that id.
        withConn { c -> c.prepareStatement("INSERT INTO ${p}messages (player_uuid, message) VALUES (?,?)").use { ps -> ps.setString(1, playerUuid); ps.setString(2, message); ps.executeUpdate() } }
    }

    /**
     * Reads the player's messages and then deletes those rows; both statements run under the lock,
     * but with auto-commit they are not one transaction.
     */
    override fun takeMessages(playerUuid: String): List<String> = synchronized(lock) {
        withConn { c ->
            val out = mutableListOf<String>()
            val ids = mutableListOf<Long>()
            // There is no ORDER BY, so messages come back in whatever order the database returns
            // them.
            c.prepareStatement("SELECT message, id FROM ${p}messages WHERE player_uuid = ?").use { ps ->
                ps.setString(1, playerUuid); ps.executeQuery().use { rs -> while (rs.next()) { out.add(rs.getString(1)); ids.add(rs.getLong(2)) } }
            }
            // The delete is skipped when nothing was read, sparing a round trip for players with
            // no queue. Only the rows read are deleted, so a message queued in between stays.
            if (out.isNotEmpty()) c.prepareStatement("DELETE FROM ${p}messages WHERE id = ?").use { ps -> for (id in ids) { ps.setLong(1, id); ps.addBatch() }; ps.executeBatch() }
            out
        }
    }
}
