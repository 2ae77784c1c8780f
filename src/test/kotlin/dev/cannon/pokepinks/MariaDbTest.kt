/*
 * Runs full scenarios against a live MariaDB database whose tables carry the prefix pp_test_, and
 * checks the rows directly with plain SQL. Each test first drops those tables, so the mod's first
 * start has to create them. The cases are a full wager with staff commands, a start with the
 * database unreachable followed by a reload, and a settlement whose write fails until the missing
 * table is recreated.
 */
package dev.cannon.pokepinks

import java.nio.file.Files
import java.sql.DriverManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The jobs on the machine's MariaDB (127.0.0.1:3306, root, database `test`). */
class MariaDbTest : HostTest() {
    companion object {
        const val PREFIX = "pp_test_"
        val TABLES = listOf("escrow", "deliveries", "removals", "strikes", "bans", "cooldowns", "audit", "messages")

        /**
         * Opens a fresh connection for every statement. When execute reports no result set, as for
         * DROP, an empty list comes back. Otherwise it returns the first column of each row as a
         * string, in row order.
         */
        fun sql(statement: String): List<String> =
            DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "").use { c ->
                c.createStatement().use { st ->
                    if (!st.execute(statement)) return emptyList()
                    st.resultSet.use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
                }
            }

        /**
         * StorageContractTest also calls this, so both classes start without any prefixed tables.
         */
        fun dropTables() = TABLES.forEach { sql("DROP TABLE IF EXISTS $PREFIX$it") }
    }

    /**
     * Builds pairs that are spread into start. The port can be overridden, which the unreachable
     * case uses with port 1.
     */
    private fun mariadb(port: Int = 3306) = arrayOf(
        "storage" to "mariadb",
        "mariadb" to mapOf("host" to "127.0.0.1", "port" to port, "database" to "test", "user" to "root", "password" to "", "tablePrefix" to PREFIX),
    )

    @BeforeEach
    fun clean() = dropTables()

    @Test
    fun `a wager and the staff commands run on MariaDB, whose tables the first start creates`() {
        start(*mariadb())
        // The first start creates exactly these eight tables and no other prefixed ones.
        assertEquals(TABLES.map { PREFIX + it }.sorted(), sql("SHOW TABLES LIKE '$PREFIX%'").sorted())
        battle()
        run("win Alice", "pokepinks ban Bob", "pokepinks log")
        assertEquals(setOf("pikachu", "eevee"), party("Alice").toSet())
        // The winner was online, so both escrow rows are SETTLED and the deliveries table is left
        // with no rows.
        assertEquals(listOf("SETTLED", "SETTLED"), sql("SELECT status FROM ${PREFIX}escrow"))
        assertEquals(emptyList<String>(), sql("SELECT id FROM ${PREFIX}deliveries"))
        assertEquals(listOf("VICTORY"), sql("SELECT outcome FROM ${PREFIX}audit"))
        assertEquals(listOf(uuid("Bob").toString()), sql("SELECT player_uuid FROM ${PREFIX}bans"))
        assertSaw("[console]   ", "Alice (Pikachu Lv.50) vs Bob (Eevee Lv.50) -> VICTORY, winner: Alice")
    }

    @Test
    fun `with MariaDB unreachable the mod stands down until a reload finds it`() {
        start(*mariadb(port = 1))
        assertFalse(PokePinks.storageAvailable)
        run("join Alice", "join Bob", "give Alice pikachu 50", "give Bob eevee 50", "Alice: pokepinks challenge Bob", "pokepinks strikes Bob")
        assertSaw(
            "[Alice] [PokePinks] PokePinks is temporarily unavailable (storage offline). Tell staff.",
            "[console] [PokePinks] PokePinks storage is offline — try /pokepinks reload once it's back.",
        )
        val config = dir.resolve("config/pokepinks.json")
        // The replace only matches the exact text "port": 1, as the config is written. If the file
        // were formatted differently, nothing would change and the reload would still fail.
        Files.writeString(config, Files.readString(config).replace("\"port\": 1,", "\"port\": 3306,"))
        run("pokepinks reload", "Alice: pokepinks challenge Bob")
        assertSaw("[Bob] [PokePinks] Alice challenges you to PokePinks!")
    }

    @Test
    fun `a settlement MariaDB refuses is rolled back and retried until it lands`() {
        start(*mariadb())
        battle()
        seconds(1)
        // Dropping the deliveries table makes the settlement write fail. Both rows still being
        // ESCROWED two seconds later shows the failed write was rolled back. After init()
        // recreates the tables, a retry within the next second settles the session.
        sql("DROP TABLE ${PREFIX}deliveries")
        run("win Alice")
        seconds(2)
        assertEquals(listOf("ESCROWED", "ESCROWED"), sql("SELECT status FROM ${PREFIX}escrow"))
        PokePinks.storage.init()
        seconds(1)
        assertSaw("[Alice] [PokePinks] You won a PokePinks battle! Prize sent to your party: Eevee Lv.50")
        assertEquals(listOf("SETTLED", "SETTLED"), sql("SELECT status FROM ${PREFIX}escrow"))
    }
}
