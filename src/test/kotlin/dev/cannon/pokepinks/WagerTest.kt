/*
 * Walks a wager from challenge to prize: preflight refusals, accept and deny, and the stake
 * pickers with their species and level rules. It continues through the confirmation that escrows
 * both stakes and starts a battle, the ways a session can be cancelled, and the winner collecting
 * both Pokemon. Chat commands and screen clicks drive the same flow. With guiEnabled the host
 * prints screens as title and slot lines; without it, stakes are picked by party slot number
 * through pokepinks stake.
 */
package dev.cannon.pokepinks

import com.cobblemon.mod.common.battles.BattleBuilder
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.util.party
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WagerTest : HostTest() {
    /**
     * Clears the output first, so the check only matches replies to this line. The leading "]"
     * matches any recipient.
     */
    private fun answers(line: String, reason: String) {
        out.clear()
        run(line)
        assertSaw("] [PokePinks] $reason")
    }

    /**
     * Reads the seconds from the last printed line, so it has to be called right after a cooldown
     * reply.
     */
    private fun cooldownShown() = Regex("cooldown: (\\d+)s remaining").find(out.last())!!.groupValues[1].toLong()

    @Test
    fun `a challenge sends the offer with ACCEPT and DENY`() {
        start()
        run("join Alice", "join Bob", "give Alice pikachu 50", "give Bob eevee 50", "Alice: pokepinks challenge Bob")
        assertSaw(
            "[Alice] [PokePinks] Challenge sent to Bob. Waiting for them to accept...",
            "[Bob] [PokePinks] Alice challenges you to PokePinks! Winner takes the loser's Pokemon. [ACCEPT] [DENY]",
        )
    }

    @Test
    fun `every preflight refusal reaches the challenger`() {
        start("defaultCooldownSeconds" to 600)
        run("join Alice", "join Bob", "join Carol")
        answers("Alice: pokepinks challenge Bob", "You need at least one Pokemon.")
        run("give Alice pikachu 50", "give Bob eevee 50", "give Carol ditto 50")
        answers("Alice: pokepinks challenge Alice", "You can't race yourself for pinks.")
        run("Alice: pokepinks challenge Bob")
        // Carol's challenge is refused in Bob's name because Bob is already in Alice's session.
        // Alice's own challenge is refused without a name.
        answers("Carol: pokepinks challenge Bob", "Bob: Already in a PokePinks session.")
        answers("Alice: pokepinks challenge Carol", "Already in a PokePinks session.")
        run("Alice: pokepinks cancel", "perm Alice pokepinks.use false")
        answers("Alice: pokepinks challenge Bob", "You don't have permission to use PokePinks.")
        run("perm Alice pokepinks.use true", "pokepinks ban Alice")
        answers("Alice: pokepinks challenge Bob", "You are banned from PokePinks battles.")
        run("pokepinks unban Alice")

        val players = server.method_3760().method_14571()
        // Starts an ordinary Cobblemon battle outside PokePinks, so the challenged player is
        // already battling. The registry is cleared afterwards so that later challenges are not
        // refused because of it.
        BattleBuilder.pvp1v1(players[1], players[2], null, null, BattleFormat.GEN_9_SINGLES, true, true) { it.party() }
        answers("Alice: pokepinks challenge Bob", "Bob: You can't start PokePinks while in a battle.")
        BattleRegistry.battles.clear()

        // The last battle is stored in epoch seconds. The accepted ranges allow a second or two to
        // pass between setting it and reading the reply.
        PokePinks.storage.setLastBattle(uuid("Alice").toString(), System.currentTimeMillis() / 1000)
        answers("Alice: pokepinks challenge Bob", "PokePinks cooldown: ")
        assertTrue(cooldownShown() in 598..600)
        // The first configured rank the player holds decides: champion (300) before trainer (1800).
        run("perm Alice pokepinks.cooldown.trainer true")
        answers("Alice: pokepinks challenge Bob", "PokePinks cooldown: ")
        assertTrue(cooldownShown() in 1798..1800)
        run("perm Alice pokepinks.cooldown.champion true")
        answers("Alice: pokepinks challenge Bob", "PokePinks cooldown: ")
        assertTrue(cooldownShown() in 298..300)
    }

    @Test
    fun `accept opens both pickers, deny cancels for both, and neither works without a challenge`() {
        start("guiEnabled" to true)
        run("join Alice", "join Bob", "give Alice pikachu 50", "give Bob eevee 50")
        answers("Bob: pokepinks accept", "No pending challenge.")
        answers("Bob: pokepinks deny", "No pending challenge.")
        run("Alice: pokepinks challenge Bob", "Bob: pokepinks accept")
        for (name in listOf("Alice", "Bob")) assertSaw("[$name] screen \"Pick your stake — you could LOSE it!\"")
        // In the picker, slot 10 holds the first party Pokemon and slot 22 holds the Cancel
        // button.
        assertSaw("  slot 10: Pikachu | Pikachu Lv.50 | Click to stake this Pokemon.", "  slot 10: Eevee", "  slot 22: Cancel")

        run("Alice: pokepinks cancel", "Alice: pokepinks challenge Bob", "Bob: pokepinks deny")
        assertSaw("[Alice] [PokePinks] PokePinks cancelled: Bob denied the challenge.", "[Bob] [PokePinks] PokePinks cancelled: Bob denied the challenge.")
    }

    @Test
    fun `a blocked species can't be staked and stakes too far apart are picked again`() {
        start("guiEnabled" to true, "blockLegendaries" to true)
        // With no level-difference setting, stakes of Lv.50 and Lv.51 are refused as not the same
        // level.
        run("join Alice", "join Bob", "give Alice pikachu 50", "give Alice mewtwo 50 legendary", "give Bob eevee 51")
        run("Alice: pokepinks challenge Bob", "Bob: pokepinks accept")
        assertSaw("  slot 11: Mewtwo | Mewtwo Lv.50 | This species cannot be staked.")
        out.clear()
        run("click Alice 11")
        // Clicking a blocked slot does nothing and prints nothing.
        assertTrue(out.isEmpty())
        answers("Alice: pokepinks stake 2", "That species can't be staked.")

        out.clear()
        run("click Alice 10", "click Bob 10")
        val mismatch = "Stakes must be the SAME level. (Alice: Lv.50 vs Bob: Lv.51) Pick again."
        assertSaw("[Alice] [PokePinks] $mismatch", "[Bob] [PokePinks] $mismatch")
        // After the level refusal, both pickers open again.
        assertEquals(2, out.count { "screen \"Pick your stake" in it })
    }

    @Test
    fun `blocking rules and the level band`() {
        // The band is 5 levels. Vulpix at 55 against Mewtwo at 50 is allowed; Eevee at 56 is one
        // level too far.
        start("blockMythicals" to true, "blockUltraBeasts" to true, "speciesBlacklist" to listOf("Ditto"), "maxLevelDifference" to 5)
        run("join Alice", "join Bob", "give Alice mew 50 mythical", "give Alice nihilego 50 ultra_beast", "give Alice ditto 50")
        run("give Alice mewtwo 50 legendary", "give Bob eevee 56", "give Bob vulpix 55")
        run("Alice: pokepinks challenge Bob", "Bob: pokepinks accept")
        // Slots 1 to 3 are the mythical, the ultra beast and the blacklisted Ditto. Slot 4 is
        // Mewtwo, which these settings allow.
        for (slot in 1..3) answers("Alice: pokepinks stake $slot", "That species can't be staked.")
        run("Alice: pokepinks stake 4")
        answers("Bob: pokepinks stake 1", "Stakes must be within 5 levels. Pick again.")
        // The refusal sends both players back to pick, so Alice stakes again before Bob's second
        // pick.
        run("Alice: pokepinks stake 4")
        // Lv.55 against Lv.50 is exactly within the band, so Bob is shown the other stake for
        // confirmation.
        answers("Bob: pokepinks stake 2", "Their stake: Mewtwo Lv.50")
    }

    @Test
    fun `both confirmations escrow the stakes and start the battle`() {
        start("guiEnabled" to true)
        run("join Alice", "join Bob", "give Alice pikachu 50", "give Alice ditto 50", "give Bob eevee 50")
        run("Alice: pokepinks challenge Bob", "Bob: pokepinks accept", "click Alice 10", "click Bob 10")
        // On the confirmation screen, slot 11 shows the player's own stake, 15 the other's, 21
        // confirms and 23 cancels.
        assertSaw("[Alice] screen \"Confirm PokePinks — winner takes all\"", "  slot 11: YOUR STAKE | Pikachu Lv.50", "  slot 15: Bob'S STAKE | Eevee Lv.50")
        assertSaw("  slot 21: CONFIRM — I accept the stakes", "  slot 23: CANCEL")
        run("click Alice 21", "click Bob 21")

        val escrows = data()["escrows"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("ESCROWED", "ESCROWED"), escrows.map { it["status"].asString })
        assertEquals(1, escrows.map { it["sessionId"] }.distinct().size)
        // Escrowed stakes leave the party. Alice keeps only Ditto, and Bob's party is empty.
        assertEquals(listOf("ditto"), party("Alice"))
        assertEquals(emptyList<String>(), party("Bob"))
        assertEquals(1, BattleRegistry.battles.size)
        assertSaw("[Alice] [PokePinks] PINKS ARE ON THE LINE. Winner takes all!", "[Bob] [PokePinks] PINKS ARE ON THE LINE. Winner takes all!")
    }

    @Test
    fun `a battle that can't start refunds both escrowed stakes`() {
        start()
        run("join Alice", "join Bob", "join Carol", "give Alice pikachu 50", "give Bob eevee 50", "give Carol ditto 50")
        run("Alice: pokepinks challenge Bob", "Bob: pokepinks accept", "Alice: pokepinks stake 1", "Bob: pokepinks stake 1", "Alice: pokepinks confirm")
        val players = server.method_3760().method_14571()
        // This outside battle makes the PokePinks battle fail to start on Bob's confirmation. Both
        // escrowed stakes are returned, and an ABORTED audit is written.
        BattleBuilder.pvp1v1(players[1], players[2], null, null, BattleFormat.GEN_9_SINGLES, true, true) { it.party() }
        run("Bob: pokepinks confirm")
        assertSaw("[Alice] [PokePinks] The battle couldn't start. Both stakes returned.", "[Bob] [PokePinks] The battle couldn't start. Both stakes returned.")
        assertEquals(listOf("pikachu"), party("Alice"))
        assertEquals(listOf("eevee"), party("Bob"))
        assertEquals("ABORTED", data()["audits"].asJsonArray.single().asJsonObject["outcome"].asString)
    }

    @Test
    fun `cancel, the Cancel buttons and closing a screen end the session for both, but not a battle`() {
        start("guiEnabled" to true)
        run("join Alice", "join Bob", "give Alice pikachu 50", "give Bob eevee 50")
        // Bob cancelling the challenge he received ends the session for Alice as well.
        run("Alice: pokepinks challenge Bob", "Bob: pokepinks cancel")
        assertSaw("[Alice] [PokePinks] PokePinks cancelled: Bob cancelled.")
        run("Alice: pokepinks challenge Bob", "Bob: pokepinks accept", "click Bob 22")
        assertSaw("[Alice] [PokePinks] PokePinks cancelled: Bob backed out.")
        out.clear()
        // Alice's picker of the cancelled session closes later: nothing is cancelled twice.
        run("close Alice")
        assertTrue(out.isEmpty(), out.toString())
        run("Alice: pokepinks challenge Bob", "Bob: pokepinks accept", "close Alice")
        assertSaw("[Bob] [PokePinks] PokePinks cancelled: Alice backed out.")
        // Bob first closes the picker left over from the cancelled session. Slot 23 is Cancel on
        // the confirmation screen.
        run("close Bob", "Alice: pokepinks challenge Bob", "Bob: pokepinks accept", "click Alice 10", "click Bob 10", "click Bob 23")
        assertSaw("[Alice] [PokePinks] PokePinks cancelled: Bob backed out at confirmation.")

        run("close Alice", "Alice: pokepinks challenge Bob", "Bob: pokepinks accept")
        run("click Alice 10", "click Bob 10", "click Alice 21", "click Bob 21")
        // Once the battle is running, cancel is refused and the battle stays registered.
        answers("Alice: pokepinks cancel", "Nothing to cancel — battles in progress can't be cancelled.")
        assertEquals(1, BattleRegistry.battles.size)
    }

    @Test
    fun `the winner takes both stakes`() {
        start("guiEnabled" to true, "defaultCooldownSeconds" to 3600)
        run("join Alice", "join Bob", "give Alice pikachu 50", "give Alice mewtwo 50 legendary", "give Bob eevee 50")
        run("Alice: pokepinks challenge Bob", "Bob: pokepinks accept", "click Alice 10", "click Bob 10", "click Alice 21", "click Bob 21")
        run("win Alice")

        // Pikachu comes back ahead of Mewtwo, and the prize Eevee follows. Bob is left with
        // nothing in his party or PC.
        assertEquals(listOf("pikachu", "mewtwo", "eevee"), party("Alice"))
        assertEquals(emptyList<String>(), party("Bob") + pc("Bob"))
        assertSaw("[Bob] [PokePinks] You lost Eevee Lv.50. That's how pinks work.", "[broadcast] [PokePinks] Alice beat Bob in PokePinks and took their Eevee Lv.50!")
        val data = data()
        val audit = data["audits"].asJsonArray.single().asJsonObject
        assertEquals("VICTORY", audit["outcome"].asString)
        assertEquals(uuid("Alice").toString(), audit["winnerUuid"].asString)
        // Both players' last battle times are recorded, which is why Alice's new challenge below
        // is refused by the 3600-second cooldown.
        assertEquals(setOf(uuid("Alice").toString(), uuid("Bob").toString()), data["lastBattles"].asJsonObject.keySet())
        assertEquals(0, data["escrows"].asJsonArray.size())
        // Both deliveries were handed over, so none stays queued.
        assertEquals(0, data["deliveries"].asJsonArray.size())
        answers("Alice: pokepinks challenge Bob", "PokePinks cooldown: ")
        assertFalse(saw("A PokePinks delivery failed"))
    }
}
