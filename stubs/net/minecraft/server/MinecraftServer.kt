// Stand-in for the Minecraft dedicated server with the Fabric loader. It loads the mod through the
// `server` entry point in fabric.mod.json, ticks, and takes console lines that do the host's part:
// players joining and leaving, typing commands, clicking screens, battles ending. `main` runs it
// on standard input at 20 ticks a second; tests drive the same class a line and a tick at a time.
package net.minecraft.server

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent
import com.cobblemon.mod.common.api.storage.party.PokemonStores
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.CommandSyntaxException
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import me.lucko.fabric.api.permissions.v0.Permissions
import net.fabricmc.api.DedicatedServerModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.Event
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.class_1713
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_2168
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3244
import net.minecraft.class_3324
import net.minecraft.class_5455

class MinecraftServer(private val runDir: Path, private val out: (String) -> Unit = ::println) {
    private val playerManager = class_3324(this)
    private val registries = class_5455()
    private val dispatcher = CommandDispatcher<class_2168>()
    private val profiles = HashMap<String, GameProfile>()
    private val ops = HashSet<UUID>()

    fun method_30611() = registries
    fun method_3760() = playerManager
    fun print(line: String) = out(line)

    /** A player the server has seen, online or not. */
    fun profile(name: String) = profiles[name.lowercase()]

    /** An online player by name. */
    fun player(name: String) = playerManager.method_14571().firstOrNull { it.profile.name.equals(name, ignoreCase = true) }

    /** Boots a fresh host: loads the mod's server entry point, registers commands, starts. */
    fun start() {
        Event.clearAll()
        CobblemonEvents.BATTLE_VICTORY.handlers.clear()
        BattleRegistry.battles.clear()
        PokemonStores.parties.clear()
        PokemonStores.pcs.clear()
        Permissions.nodes.clear()
        net.fabricmc.loader.api.FabricLoader.getInstance().gameDir = runDir.toAbsolutePath()
        val manifest = javaClass.getResourceAsStream("/fabric.mod.json")!!.reader().use { JsonParser.parseReader(it) }
        // Only the server entry points run; Fabric also runs every mod's main entry points before
        // the server ones.
        for (entry in manifest.asJsonObject["entrypoints"].asJsonObject["server"].asJsonArray) {
            val type = Class.forName(if (entry.isJsonObject) entry.asJsonObject["value"].asString else entry.asString)
            // A Kotlin object is its INSTANCE; a class gets a new instance.
            val mod = runCatching { type.getField("INSTANCE").get(null) }.getOrNull() ?: type.getDeclaredConstructor().newInstance()
            (mod as DedicatedServerModInitializer).onInitializeServer()
        }
        CommandRegistrationCallback.EVENT.listeners.forEach { it.register(dispatcher, null, null) }
        // Fabric fires SERVER_STARTING before the worlds load and SERVER_STARTED after; this host
        // fires only SERVER_STARTED.
        ServerLifecycleEvents.SERVER_STARTED.listeners.forEach { it.onServerStarted(this) }
    }

    /**
     * Each tick runs only the end-of-tick callbacks; a real server also fires START_SERVER_TICK
     * and ticks its worlds first.
     */
    fun tick() = ServerTickEvents.END_SERVER_TICK.listeners.forEach { it.onEndTick(this) }

    /**
     * Only the stopping callbacks run; a real server also saves and then fires SERVER_STOPPED.
     */
    fun stop() = ServerLifecycleEvents.SERVER_STOPPING.listeners.forEach { it.onServerStopping(this) }

    /** One console line; a bad line answers with an error and the console goes on. */
    fun handle(line: String) {
        val words = line.trim().split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return
        try {
            when {
                words[0].endsWith(":") -> command(class_2168(this, online(words[0].dropLast(1))), words.drop(1).joinToString(" "))
                words[0] == "join" && words.size == 2 -> join(words[1])
                words[0] == "leave" && words.size == 2 -> leave(online(words[1]))
                words[0] == "op" && words.size == 2 -> known(words[1]).id.let { id ->
                    ops += id
                    playerManager.method_14602(id)?.opLevel = 4
                }
                words[0] == "perm" && words.size == 4 ->
                    Permissions.nodes.getOrPut(known(words[1]).id) { HashMap() }[words[2]] = words[3].toBooleanStrict()
                words[0] == "give" && words.size >= 4 -> give(known(words[1]).id, words.drop(2))
                words[0] == "party" && words.size == 2 -> known(words[1]).let { profile ->
                    print("[console] ${profile.name} party: " + (0..5).joinToString(", ") { "${it + 1} ${PokemonStores.party(profile.id)[it]?.let(::describe) ?: "-"}" })
                    print("[console] ${profile.name} PC: " + (PokemonStores.pc(profile.id).joinToString(", ", transform = ::describe).ifEmpty { "(empty)" }))
                }
                words[0] == "click" && words.size == 3 -> online(words[1]).let { player ->
                    val screen = player.screen ?: throw CommandSyntaxException("${words[1]} has no screen open")
                    screen.method_7593(words[2].toInt(), 0, class_1713.field_7790, player)
                }
                words[0] == "close" && words.size == 2 -> online(words[1]).method_7346()
                words[0] == "win" && words.size == 2 -> battleOf(words[1]).let { battle ->
                    val winner = online(words[1]).method_5667()
                    CobblemonEvents.BATTLE_VICTORY.emit(BattleVictoryEvent(battle, battle.actors.filter { it.uuid == winner }))
                    BattleRegistry.end(battle)
                }
                words[0] == "end" && words.size == 2 -> BattleRegistry.end(battleOf(words[1]))
                else -> command(class_2168(this, null), words.joinToString(" "))
            }
        } catch (e: Exception) {
            print("[console] ${e.message ?: e}")
        }
    }

    /** Runs a typed command as the game does: an error goes back to whoever typed it. */
    private fun command(source: class_2168, input: String) {
        try {
            dispatcher.execute(input, source)
        } catch (e: CommandSyntaxException) {
            // Vanilla sends this message in red and adds a line showing the command up to where
            // parsing failed; here only the plain message goes back.
            source.method_9213(class_2561.method_43470(e.message!!))
        } catch (e: Exception) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: $e"))
        }
    }

    private fun online(name: String) = player(name) ?: throw CommandSyntaxException("No player was found: $name")

    private fun known(name: String) = profile(name) ?: throw CommandSyntaxException("Unknown player: $name")

    private fun battleOf(name: String) =
        BattleRegistry.battleOf(online(name).method_5667()) ?: throw CommandSyntaxException("$name is not in a battle")

    private fun join(name: String) {
        if (player(name) != null) throw CommandSyntaxException("$name is already online")
        // Offline-mode UUIDs: the same name always gets the same UUID.
        val profile = profiles.getOrPut(name.lowercase()) {
            GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()), name)
        }
        val player = class_3222(this, profile, if (profile.id in ops) 4 else 0)
        playerManager.players += player
        // Only the console prints this; vanilla broadcasts the join message to every online
        // player.
        print("[console] $name joined the game")
        ServerPlayConnectionEvents.JOIN.listeners.forEach { it.onPlayReady(class_3244(player), null, this) }
    }

    private fun leave(player: class_3222) {
        playerManager.players -= player
        // The leave message also reaches only the console here, while vanilla sends it to the
        // other players.
        print("[console] ${player.profile.name} left the game")
        ServerPlayConnectionEvents.DISCONNECT.listeners.forEach { it.onPlayDisconnect(class_3244(player), this) }
        // A player who leaves is gone from their battle.
        BattleRegistry.battleOf(player.method_5667())?.let(BattleRegistry::end)
    }

    /** `give NAME SPECIES LEVEL [shiny] [held=ITEM] [LABEL ...]`: party first, else the PC. */
    private fun give(owner: UUID, args: List<String>) {
        val extras = args.drop(2)
        val pokemon = Pokemon().apply {
            species = Species(args[0].lowercase(), extras.filter { it != "shiny" && !it.startsWith("held=") }.toSet())
            level = args[1].toInt()
            shiny = "shiny" in extras
            extras.firstOrNull { it.startsWith("held=") }?.let { held = class_1799(class_1792(it.removePrefix("held="))) }
        }
        val where = when {
            PokemonStores.party(owner).add(pokemon) -> "party"
            PokemonStores.pc(owner).add(pokemon) -> "PC"
            else -> throw CommandSyntaxException("Party and PC are full")
        }
        print("[console] Gave ${describe(pokemon)} to the $where")
    }

    private fun describe(pokemon: Pokemon) =
        "${pokemon.species.name} Lv.${pokemon.level}" + (if (pokemon.shiny) " shiny" else "") +
            (if (pokemon.heldItem().method_7960()) "" else " holding ${pokemon.heldItem().item.id}")
}

/** The console: one line of standard input is one action; `stop` (or the end of input) stops. */
fun main() {
    System.setOut(PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8"))
    System.setProperty("org.slf4j.simpleLogger.logFile", "System.out")
    val server = MinecraftServer(Paths.get(""))
    server.start()
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
        generateSequence(::readLine).forEach(lines::put)
        lines.put("stop")
    }
    while (true) {
        val tickStart = System.currentTimeMillis()
        while (true) {
            val line = lines.poll() ?: break
            if (line.trim() == "stop") return server.stop()
            server.handle(line)
        }
        server.tick()
        Thread.sleep((50 - (System.currentTimeMillis() - tickStart)).coerceAtLeast(0))
    }
}
