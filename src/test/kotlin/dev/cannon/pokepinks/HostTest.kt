/*
 * Base class for the mod's scenario tests. Each test gets a temporary run folder, writes a config
 * there, starts a server in it and drives it by console lines and ticks. Every line the server
 * prints is collected in out, so tests can check text. start or boot must run before run, seconds
 * or the store helpers, because they all use server. After each test, stop shuts the server down,
 * but only if one was started. The store helpers read the mod's JSON data file and the party and
 * PC stores, keyed by a UUID derived from the player's name.
 */
package dev.cannon.pokepinks

import com.cobblemon.mod.common.api.storage.party.PokemonStores
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.class_5455
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Runs the stand-in server in a fresh run folder, a console line and a tick at a time. */
abstract class HostTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Every printed line in order. Tests clear it so that a later check matches only what the
     * following steps print.
     */
    val out = CopyOnWriteArrayList<String>()
    lateinit var server: MinecraftServer

    /** Writes config/pokepinks.json (no delays or cooldowns, GUI off, unless [settings] say so) and starts. */
    fun start(vararg settings: Pair<String, Any>) {
        val config = JsonObject()
        // Defaults are added first and settings after. JsonObject.add replaces a member with the
        // same key, so a caller's value for the same key wins.
        val defaults = listOf("joinDeliveryDelaySeconds" to 0, "defaultCooldownSeconds" to 0, "guiEnabled" to false)
        (defaults + settings).forEach { (key, value) -> config.add(key, Gson().toJsonTree(value)) }
        write("config/pokepinks.json", config.toString())
        boot()
    }

    fun boot() {
        server = MinecraftServer(dir) { out += it }
        server.start()
    }

    @AfterEach
    fun stop() {
        // Guarded so that a test which never started a server, or failed before doing so, does not
        // touch an unset property.
        if (::server.isInitialized) server.stop()
    }

    fun run(vararg lines: String) = lines.forEach(server::handle)
    /**
     * Runs twenty ticks per second, so seconds(3) runs 60 ticks.
     */
    fun seconds(count: Int = 1) = repeat(20 * count) { server.tick() }
    fun saw(text: String) = out.any { text in it }
    fun assertSaw(vararg texts: String) = texts.forEach { assertTrue(saw(it), "missing: $it\n${out.joinToString("\n")}") }

    fun write(file: String, text: String) {
        Files.createDirectories(dir.resolve(file).parent)
        Files.writeString(dir.resolve(file), text)
    }

    fun data(): JsonObject = JsonParser.parseString(Files.readString(dir.resolve("config/pokepinks/data.json"))).asJsonObject
    /**
     * Builds a name-based UUID from "OfflinePlayer:" plus the name, so a test can compute a
     * player's id without asking the server.
     */
    fun uuid(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    fun party(name: String) = PokemonStores.party(uuid(name)).map { it.species.name }
    fun pc(name: String) = PokemonStores.pc(uuid(name)).map { it.species.name }

    /**
     * Builds a level-50 Pokemon of the given species and returns its saved JSON, the form that
     * delivery and escrow records carry.
     */
    fun pokemonJson(species: String): String =
        Pokemon().apply { this.species = Species(species, emptySet()); level = 50 }.saveToJSON(class_5455(), JsonObject()).toString()

    /** Alice stakes pikachu and Bob eevee through the chat path; the battle is running after it. */
    fun battle() = run(
        "join Alice", "join Bob", "give Alice pikachu 50", "give Bob eevee 50",
        "Alice: pokepinks challenge Bob", "Bob: pokepinks accept", "Alice: pokepinks stake 1", "Bob: pokepinks stake 1",
        "Alice: pokepinks confirm", "Bob: pokepinks confirm",
    )
}
