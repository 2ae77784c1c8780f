/*
 * Checks staff commands from the console and from chat. Ban, unban, strike counts and pardons are
 * refused to players without op or pokepinks.staff, and they work on offline players. The audit
 * log is paged both in chat and in a chest-style screen, and reload re-reads the config file.
 * Joins, permissions and clicks are all console lines; screens show up as a title line followed by
 * one "slot N:" line per item.
 */
package dev.cannon.pokepinks

import com.google.gson.Gson
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StaffTest : HostTest() {
    @Test
    fun `staff manage strikes and bans, offline players included, and others are refused`() {
        start()
        run("join Alice", "join Bob", "join Carol", "give Alice pikachu 50", "give Bob eevee 50", "op Carol", "leave Bob")
        // Alice has neither op nor the staff permission, so the command is treated as unknown.
        run("Alice: pokepinks ban Bob")
        assertSaw("[Alice] Unknown or incomplete command")
        // Bob was offline when Carol banned him by name, and the ban holds once he rejoins.
        run("Carol: pokepinks ban Bob", "join Bob", "Bob: pokepinks challenge Alice")
        assertSaw("[Carol] [PokePinks] Bob is now banned from PokePinks.", "[Bob] [PokePinks] You are banned from PokePinks battles.")
        run("pokepinks unban Bob", "Bob: pokepinks challenge Alice")
        assertSaw("[console] [PokePinks] Bob is unbanned from PokePinks.", "[Bob] [PokePinks] Challenge sent to Alice.")

        PokePinks.storage.addStrike(uuid("Bob").toString(), "test")
        PokePinks.storage.addStrike(uuid("Bob").toString(), "test")
        // Granting pokepinks.staff lets Alice read strikes without being op.
        run("perm Alice pokepinks.staff true", "Alice: pokepinks strikes Bob", "pokepinks pardon Bob", "pokepinks strikes Bob")
        assertSaw(
            "[Alice] [PokePinks] Bob has 2 PokePinks strike(s).",
            "[console] [PokePinks] Cleared all strikes for Bob.",
            "[console] [PokePinks] Bob has 0 PokePinks strike(s).",
        )
    }

    @Test
    fun `the log pages through audits in chat and in the staff screen`() {
        val now = System.currentTimeMillis()
        fun audit(i: Int, a: String, b: String) = mapOf(
            "sessionId" to "s$i", "serverId" to "server-1", "timestamp" to now - i * 60_000L,
            "playerAUuid" to uuid(a).toString(), "playerAName" to a, "stakeASummary" to "Pikachu Lv.$i", "stakeAJson" to "{}",
            "playerBUuid" to uuid(b).toString(), "playerBName" to b, "stakeBSummary" to "Eevee Lv.$i", "stakeBJson" to "{}",
            "outcome" to "VICTORY", "winnerUuid" to uuid(a).toString(),
        )
        // One Carol vs Dave audit 99 minutes old, then fifty Alice vs Bob audits from 50 minutes
        // old down to 1. Newest first puts the Lv.1 entry at the top of page 1.
        val audits = listOf(audit(99, "Carol", "Dave")) + (50 downTo 1).map { audit(it, "Alice", "Bob") }
        write("config/pokepinks/data.json", Gson().toJson(mapOf("audits" to audits)))
        start("guiEnabled" to true)
        run("join Alice", "join Carol", "join Dave", "op Dave", "pokepinks log")
        assertSaw("[console] [PokePinks] PokePinks log for everyone — page 1:", "[server-1] Alice (Pikachu Lv.1) vs Bob (Eevee Lv.1) -> VICTORY, winner: Alice")
        // A chat page holds ten entries.
        assertEquals(10, out.count { "[server-1]" in it })
        out.clear()
        run("pokepinks log Carol", "pokepinks log Alice 2")
        assertSaw("PokePinks log for Carol — page 1:", "Carol (Pikachu Lv.99) vs Dave (Eevee Lv.99) -> VICTORY, winner: Carol")
        assertSaw("PokePinks log for Alice — page 2:", "Alice (Pikachu Lv.11) vs Bob", "Alice (Pikachu Lv.20) vs Bob")
        // Carol's single entry plus ten from Alice's page 2 (levels 11 to 20) give 11 lines.
        assertEquals(11, out.count { "[server-1]" in it })

        out.clear()
        run("Dave: pokepinks log")
        assertSaw("[Dave] screen \"PokePinks Log (everyone) — page 1\"", "  slot 44: Alice vs Bob", "  slot 53: Next page")
        // The 51 audits fill 45 entry slots, ending at slot 44, plus the next-page button at slot
        // 53: 46 slot lines.
        assertEquals(46, out.count { it.startsWith("  slot ") })
        // Slot 53 opens page 2, whose previous-page button at slot 45 returns to page 1. That is
        // why the page 1 title appears twice.
        run("click Dave 53", "click Dave 45")
        assertSaw("[Dave] screen \"PokePinks Log (everyone) — page 2\"", "  slot 45: Previous page")
        assertEquals(2, out.count { it == "[Dave] screen \"PokePinks Log (everyone) — page 1\"" })
    }

    @Test
    fun `reload re-reads the config`() {
        start()
        run("join Alice", "join Bob", "give Alice pikachu 50", "give Bob eevee 50", "Alice: pokepinks challenge Bob", "Bob: pokepinks accept")
        assertSaw("[Alice] [PokePinks] GUI disabled — use /pokepinks stake <slot 1-6>.")
        val config = dir.resolve("config/pokepinks.json")
        // Relies on the config being written with exactly "guiEnabled": false. Otherwise the
        // replace finds nothing and the GUI stays off.
        Files.writeString(config, Files.readString(config).replace("\"guiEnabled\": false", "\"guiEnabled\": true"))
        // The old session is cancelled first, or the new challenge would be refused because Alice
        // is already in a session.
        run("Alice: pokepinks cancel", "pokepinks reload", "Alice: pokepinks challenge Bob", "Bob: pokepinks accept")
        assertSaw("[console] [PokePinks] PokePinks config reloaded.", "[Alice] screen \"Pick your stake — you could LOSE it!\"")
    }
}
