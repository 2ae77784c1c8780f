/*
 * Covers the ways stakes come back or are handed over: a battle ending with no winner is refunded
 * as a draw after a delay, a disconnect refunds both sides and strikes the leaver, and idle
 * sessions time out. Queued deliveries, removals and messages are handed over on join, escrows
 * left by a crash are refunded at start, old audits are purged, and a failed settlement write is
 * retried. State is read back from the JSON data file through data() and audits(), so the checks
 * cover what was written as well as what was printed. Timed cases use Thread.sleep for real time
 * and seconds() to let ticks run.
 */
package dev.cannon.pokepinks

import com.cobblemon.mod.common.api.storage.party.PokemonStores
import com.google.gson.Gson
import com.google.gson.JsonObject
import dev.cannon.pokepinks.storage.PendingDelivery
import dev.cannon.pokepinks.storage.PendingRemoval
import java.nio.file.Files
import net.minecraft.class_5455
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class RefundTest : HostTest() {
    private fun audits() = data()["audits"].asJsonArray.map { it.asJsonObject }

    @Test
    fun `a battle gone without a victory is refunded as a draw about three seconds later`() {
        start()
        battle()
        run("end Alice")
        seconds(2)
        // Two seconds of ticks are not enough; the refund only comes after real time has passed.
        // Sleeping 3.1 seconds and then ticking once delivers it.
        assertFalse(saw("Both stakes returned"))
        Thread.sleep(3100)
        seconds(1)
        val draw = "[PokePinks] The battle ended in a draw. Both stakes returned — nobody loses their Pokemon."
        assertSaw("[Alice] $draw", "[Bob] $draw")
        assertEquals(listOf("pikachu"), party("Alice"))
        assertEquals(listOf("eevee"), party("Bob"))
        assertEquals("DRAW", audits().single()["outcome"].asString)
    }

    @Test
    fun `leaving mid-battle strikes the leaver and refunds both, leaving before it cancels`() {
        start()
        battle()
        // Carol is made op so that she receives the staff notice about the strike.
        run("join Carol", "op Carol", "leave Bob")
        assertSaw(
            "[Alice] [PokePinks] Bob disconnected. Your stake was returned and their disconnect was recorded (1 strikes).",
            "[Alice] [PokePinks] Your PokePinks stake was returned to your party: Pikachu Lv.50",
            "[Carol] [PokePinks] Bob disconnected mid-PokePinks vs Alice — strike 1.",
        )
        // Bob was offline when the refund was issued, so his stake and his strike notice reach him
        // only when he joins again.
        run("pokepinks strikes Bob", "join Bob")
        seconds(1)
        assertSaw(
            "[console] [PokePinks] Bob has 1 PokePinks strike(s).",
            "[Bob] [PokePinks] Your PokePinks stake was returned to your party: Eevee Lv.50",
            "[Bob] [PokePinks] You disconnected during a PokePinks battle. Strike recorded (1 total).",
        )
        assertEquals(listOf("eevee"), party("Bob"))
        assertEquals("DISCONNECT", audits().single()["outcome"].asString)

        // Leaving before the battle starts only cancels the session: there is no strike and no
        // refund message.
        run("Alice: pokepinks challenge Bob", "leave Bob")
        assertSaw("[Alice] [PokePinks] PokePinks cancelled: Bob disconnected.")
    }

    @Test
    fun `a session not moved on within the timeout of its last step is cancelled`() {
        start("challengeTimeoutSeconds" to 1)
        run("join Alice", "join Bob", "give Alice pikachu 50", "give Bob eevee 50", "Alice: pokepinks challenge Bob")
        // The timeout is 1 second, and 1.1 seconds of real time pass before the tick that cancels
        // the session.
        Thread.sleep(1100)
        seconds(1)
        assertSaw("[Alice] [PokePinks] PokePinks cancelled: Timed out.", "[Bob] [PokePinks] PokePinks cancelled: Timed out.")
        out.clear()
        run("Alice: pokepinks challenge Bob")
        // The timeout counts from the latest step. At the next check it is 1.4 seconds since the
        // challenge but only about 0.7 since the accept and stake, so nothing times out. After
        // another 0.5 seconds the 1-second limit is passed and the session is cancelled. The
        // cancel notice checked is Bob's.
        Thread.sleep(700)
        run("Bob: pokepinks accept", "Alice: pokepinks stake 1")
        Thread.sleep(700)
        seconds(1)
        assertFalse(saw("Timed out."))
        Thread.sleep(500)
        seconds(1)
        assertSaw("[Bob] [PokePinks] PokePinks cancelled: Timed out.")
    }

    @Test
    fun `on join, removals, deliveries (party, then PC, else kept) and messages are handed over`() {
        start("joinDeliveryDelaySeconds" to 1)
        run("join Bob", "give Bob ditto 5")
        // Ditto plus 34 more fills Bob's party and puts the rest in his PC. The held delivery
        // below is a saved copy of the first PC Pokemon, which Bob still owns.
        repeat(34) { run("give Bob m$it 1") }
        val bob = uuid("Bob").toString()
        val ditto = PokemonStores.party(uuid("Bob"))[0]!!
        val held = PokemonStores.pc(uuid("Bob")).first().saveToJSON(class_5455(), JsonObject()).toString()
        PokePinks.storage.settleSession(
            "s1", "SETTLED",
            listOf("xatu", "yanma", "zubat").map { PendingDelivery("s1:$it", bob, pokemonJson(it), "PRIZE") } +
                PendingDelivery("s1:held", bob, held, "RETURN"),
            listOf(PendingRemoval("s1:reclaim", bob, ditto.uuid.toString())),
        )
        PokePinks.storage.queueMessage(bob, "Hello from staff.")
        run("leave Bob", "join Bob")
        seconds(1)
        // The join delay is 1 second of real time, so one second of ticks alone hands nothing
        // over.
        assertFalse(saw("Prize sent"))
        Thread.sleep(1000)
        seconds(1)

        // The removal runs before the deliveries. Ditto's party slot is freed first, so xatu takes
        // slot 0 instead of going to the PC. Yanma then goes to the PC, and zubat finds both full.
        assertFalse("ditto" in party("Bob"))
        assertEquals("xatu", party("Bob")[0])
        assertEquals("yanma", pc("Bob").last())
        assertEquals(30, pc("Bob").size)
        // The RETURN delivery for a Pokemon Bob already holds does not add a second copy.
        assertEquals(1, (party("Bob") + pc("Bob")).count { it == "m5" })
        assertSaw(
            "[Bob] [PokePinks] You won a PokePinks battle! Prize sent to your party: Xatu Lv.50",
            "[Bob] [PokePinks] You won a PokePinks battle! Prize sent to your PC: Yanma Lv.50",
            "[Bob] [PokePinks] A Pokemon is waiting for you (Zubat Lv.50) but your party AND PC are full!",
            "[Bob] [PokePinks] Hello from staff.",
        )
        // Only the undeliverable zubat stays queued. The held entry is gone even though nothing
        // was added for it.
        assertEquals(listOf("s1:zubat"), data()["deliveries"].asJsonArray.map { it.asJsonObject["id"].asString })
        assertEquals(0, data()["removals"].asJsonArray.size())
        out.clear()
        // On the next join the kept delivery is offered again, but the message is not: messages
        // are taken once.
        run("leave Bob", "join Bob")
        Thread.sleep(1000)
        seconds(1)
        assertSaw("A Pokemon is waiting for you (Zubat Lv.50)")
        assertFalse(saw("Hello from staff."))
    }

    /**
     * The keys mirror the fields of an escrow entry in data.json, so the file can be written
     * before start.
     */
    private fun escrow(session: String, server: String, owner: String, species: String) = mapOf(
        "sessionId" to session, "serverId" to server, "ownerUuid" to uuid(owner).toString(), "ownerName" to owner,
        "pokemonJson" to pokemonJson(species), "summary" to "$species Lv.50", "status" to "ESCROWED", "createdAt" to 0,
    )

    @Test
    fun `on start, this server's escrowed sessions are refunded`() {
        val escrows = listOf(
            escrow("s1", "server-1", "Alice", "pikachu"), escrow("s1", "server-1", "Bob", "eevee"),
            escrow("s2", "server-1", "Carol", "ditto"), escrow("s3", "server-2", "Dave", "zubat"),
        )
        write("config/pokepinks/data.json", Gson().toJson(mapOf("escrows" to escrows)))
        start()

        val data = data()
        // Escrows of server-1, the server's own id, are refunded and removed. The server-2 session
        // s3 is left untouched.
        assertEquals(listOf("s3"), data["escrows"].asJsonArray.map { it.asJsonObject["sessionId"].asString })
        val deliveries = data["deliveries"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("Alice", "Bob", "Carol").map { uuid(it).toString() }, deliveries.map { it["playerUuid"].asString })
        assertEquals(setOf("REFUND_CRASH"), deliveries.map { it["reason"].asString }.toSet())
        // Only a session with both sides gets an audit row.
        assertEquals(listOf("s1" to "CRASH_RECOVERED"), audits().map { it["sessionId"].asString to it["outcome"].asString })

        run("join Alice")
        seconds(1)
        assertSaw("[Alice] [PokePinks] The server restarted during your PokePinks battle. Your Pokemon was returned to your party: Pikachu Lv.50")
        assertEquals(listOf("pikachu"), party("Alice"))
    }

    @Test
    fun `on start, audits older than the retention go, and 0 keeps all`() {
        val now = System.currentTimeMillis()
        // The timestamps are 200, 31 and 29 days old. With a retention of 30 days, only d29 is
        // kept.
        val audits = listOf(200, 31, 29).map { days ->
            mapOf("sessionId" to "d$days", "serverId" to "server-1", "timestamp" to now - days * 86_400_000L, "outcome" to "DRAW")
        }
        val file = Gson().toJson(mapOf("audits" to audits))
        write("config/pokepinks/data.json", file)
        start("auditRetentionDays" to 30)
        assertEquals(listOf("d29"), audits().map { it["sessionId"].asString })

        // The file is written again because the first start already purged it.
        server.stop()
        write("config/pokepinks/data.json", file)
        start("auditRetentionDays" to 0)
        assertEquals(3, audits().size)
    }

    @Test
    fun `a failed settlement write is retried each second up to its last attempt`() {
        start()
        battle()
        seconds(1)
        // A directory where data.json.tmp would be created makes every settlement write fail for
        // as long as it exists.
        val blocker = Files.createDirectory(dir.resolve("config/pokepinks/data.json.tmp"))
        run("win Alice")
        seconds(58)
        assertFalse(saw("You won"))
        Files.delete(blocker)
        seconds(1)
        assertSaw("[Alice] [PokePinks] You won a PokePinks battle! Prize sent to your party: Eevee Lv.50")

        out.clear()
        run("give Bob vulpix 50", "Alice: pokepinks challenge Bob", "Bob: pokepinks accept", "Alice: pokepinks stake 1", "Bob: pokepinks stake 1")
        run("Alice: pokepinks confirm", "Bob: pokepinks confirm")
        Files.createDirectory(blocker)
        run("win Bob")
        // The first case succeeds on a retry after 58 blocked seconds. Here, 59 blocked seconds
        // use up every attempt, so freeing the path afterwards changes nothing.
        seconds(59)
        Files.delete(blocker)
        seconds(2)
        assertFalse(saw("You won"))
        // Never written: the escrow stays ESCROWED on disk for the startup recovery.
        assertEquals(listOf("ESCROWED", "ESCROWED"), data()["escrows"].asJsonArray.map { it.asJsonObject["status"].asString })
    }
}
