/*
 * Applies the same storage rules to JsonStorage and MariaDbStorage, each built directly without a
 * server. backend() points the loader's game folder at this test's temp folder and drops the
 * prefixed MariaDB tables, so each case starts empty. The rules cover idempotent settlement,
 * per-server escrows, the delivery and removal queues, strikes, bans, cooldown times, one-shot
 * messages, audit paging and purging, and the JSON audit cap.
 */
package dev.cannon.pokepinks

import dev.cannon.pokepinks.config.PokePinksConfig
import dev.cannon.pokepinks.storage.AuditRecord
import dev.cannon.pokepinks.storage.EscrowRecord
import dev.cannon.pokepinks.storage.JsonStorage
import dev.cannon.pokepinks.storage.MariaDbStorage
import dev.cannon.pokepinks.storage.PendingDelivery
import dev.cannon.pokepinks.storage.PendingRemoval
import dev.cannon.pokepinks.storage.StorageBackend
import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** The storage rules the jobs rest on, for both backends. */
class StorageContractTest {
    @TempDir
    lateinit var dir: Path

    private fun backend(kind: String, auditCap: Int = 500): StorageBackend {
        FabricLoader.getInstance().gameDir = dir
        MariaDbTest.dropTables()
        val settings = PokePinksConfig.MariaDbSettings().apply { database = "test"; user = "root"; password = ""; tablePrefix = MariaDbTest.PREFIX }
        // The tables are dropped even for the json kind. init() runs before the backend is
        // returned, so callers get a ready store.
        return (if (kind == "json") JsonStorage(auditCap) else MariaDbStorage(settings)).apply { init() }
    }

    /**
     * The owner's UUID and name are the same string, and every record starts ESCROWED with a
     * creation time of 0.
     */
    private fun escrow(session: String, server: String, owner: String) = EscrowRecord(session, server, owner, owner, "{}", "", "ESCROWED", 0)
    /**
     * The session id is built from the timestamp, so each audit gets its own id.
     */
    private fun audit(time: Long, a: String, b: String) = AuditRecord("s$time", "server-1", time, a, a, "", "{}", b, b, "", "{}", "DRAW", null)

    @ParameterizedTest
    @ValueSource(strings = ["json", "mariadb"])
    fun `a replayed settlement queues each delivery and removal once, and only open escrows of this server stay unsettled`(kind: String) {
        val storage = backend(kind)
        storage.saveEscrow(listOf(escrow("s1", "server-1", "a"), escrow("s1", "server-1", "b"), escrow("s2", "server-2", "c")))
        assertEquals(listOf("a", "b"), storage.unsettledEscrows("server-1").map { it.ownerUuid }.sorted())
        // Settling the same session twice must leave one queued delivery and one queued removal,
        // because entries are keyed by their ids.
        repeat(2) {
            storage.settleSession("s1", "SETTLED", listOf(PendingDelivery("s1:prize", "a", "{}", "PRIZE")), listOf(PendingRemoval("s1:reclaim", "b", "p")))
        }
        // The s1 escrows are no longer unsettled after settlement. The s2 escrow belongs to
        // server-2 and stays open there.
        assertEquals(emptyList<EscrowRecord>(), storage.unsettledEscrows("server-1"))
        assertEquals(listOf("c"), storage.unsettledEscrows("server-2").map { it.ownerUuid })
        assertEquals(listOf("s1:prize"), storage.peekDeliveries("a").map { it.id })
        assertEquals(listOf("s1:reclaim"), storage.peekRemovals("b").map { it.id })
        storage.deleteDelivery("s1:prize")
        storage.deleteRemoval("s1:reclaim")
        assertTrue(storage.peekDeliveries("a").isEmpty() && storage.peekRemovals("b").isEmpty())
        storage.close()
    }

    @ParameterizedTest
    @ValueSource(strings = ["json", "mariadb"])
    fun `strikes count up until a pardon, bans toggle, cooldowns overwrite and messages are taken once`(kind: String) {
        val storage = backend(kind)
        // addStrike returns the new total, so two strikes give 1 then 2, and a pardon resets the
        // count to 0.
        assertEquals(listOf(1, 2), listOf(storage.addStrike("a", "x"), storage.addStrike("a", "y")))
        storage.pardon("a")
        assertEquals(0, storage.strikes("a"))
        assertEquals(1, storage.addStrike("a", "z"))
        // Banning twice still leaves a single ban, which one unban clears.
        repeat(2) { storage.setBanned("a", true) }
        assertTrue(storage.isBanned("a"))
        storage.setBanned("a", false)
        assertFalse(storage.isBanned("a"))
        // A player with no recorded battle reads as 0, and a later set overwrites the earlier one.
        assertEquals(0L, storage.lastBattle("a"))
        storage.setLastBattle("a", 5)
        storage.setLastBattle("a", 7)
        assertEquals(7L, storage.lastBattle("a"))
        storage.queueMessage("a", "one")
        storage.queueMessage("a", "two")
        assertEquals(listOf("one", "two"), storage.takeMessages("a"))
        assertEquals(emptyList<String>(), storage.takeMessages("a"))
        storage.close()
    }

    @ParameterizedTest
    @ValueSource(strings = ["json", "mariadb"])
    fun `audits come newest first, by player, a page at a time, and purging keeps the cutoff itself`(kind: String) {
        val storage = backend(kind)
        (1L..4L).forEach { storage.addAudit(audit(it, "a", "b")) }
        storage.addAudit(audit(5, "c", "d"))
        // Pages are zero-based. With a page size of 2, page 0 holds timestamps 5 and 4, and page 1
        // holds 3 and 2.
        assertEquals(listOf(5L, 4L), storage.audits(null, 0, 2).map { it.timestamp })
        assertEquals(listOf(3L, 2L), storage.audits(null, 1, 2).map { it.timestamp })
        // The player filter matches either side of an audit: "b" is player B in audits 1 to 4.
        assertEquals(listOf(4L, 3L, 2L, 1L), storage.audits("b", 0, 10).map { it.timestamp })
        assertEquals(listOf(5L), storage.audits("d", 0, 10).map { it.timestamp })
        // Audits strictly older than the cutoff go. The one at timestamp 3 stays.
        storage.purgeAuditsBefore(3)
        assertEquals(listOf(5L, 4L, 3L), storage.audits(null, 0, 10).map { it.timestamp })
        storage.close()
    }

    @Test
    fun `the JSON file keeps only the newest audits up to its cap`() {
        val storage = backend("json", auditCap = 2)
        (1L..3L).forEach { storage.addAudit(audit(it, "a", "b")) }
        // With a cap of 2, adding a third audit drops the oldest one, at timestamp 1.
        assertEquals(listOf(3L, 2L), storage.audits(null, 0, 10).map { it.timestamp })
    }
}
