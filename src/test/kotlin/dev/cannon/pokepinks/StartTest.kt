/*
 * Boots with no config file and checks four things: the startup line on stderr, that the written
 * config equals a default PokePinksConfig serialized by Gson, that the JSON data file exists, and
 * that the log reports no entries.
 */
package dev.cannon.pokepinks

import com.google.gson.Gson
import com.google.gson.JsonParser
import dev.cannon.pokepinks.config.PokePinksConfig
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest : HostTest() {
    @Test
    fun `the host loads the mod from fabric_mod_json, writes every default and brings up JSON storage`() {
        val log = ByteArrayOutputStream()
        val err = System.err
        System.setErr(PrintStream(log, true, "UTF-8"))
        try {
            boot()
        } finally {
            System.setErr(err)
        }
        assertTrue("PokePinks loaded — storage: json (OK), server-id: server-1." in log.toString("UTF-8"), log.toString("UTF-8"))
        val written = JsonParser.parseString(Files.readString(dir.resolve("config/pokepinks.json")))
        assertEquals(Gson().toJsonTree(PokePinksConfig()), written)
        assertTrue(Files.exists(dir.resolve("config/pokepinks/data.json")))

        run("pokepinks log")
        assertSaw("[console] [PokePinks] PokePinks log for everyone — page 1:", "[console]   (no entries)")
    }
}
