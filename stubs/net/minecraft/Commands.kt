// Stand-in for Minecraft's command source, command manager and the player and game-profile
// argument types, written from how PokePinksCommand calls them.
package net.minecraft

import com.mojang.authlib.GameProfile
import com.mojang.brigadier.ArgumentType
import com.mojang.brigadier.CommandContext
import com.mojang.brigadier.CommandSyntaxException
import com.mojang.brigadier.LiteralArgumentBuilder
import com.mojang.brigadier.RequiredArgumentBuilder
import java.util.function.Supplier
import net.minecraft.server.MinecraftServer

/** Who runs a command: a player, or the console (null player, level 4). */
class class_2168(private val server: MinecraftServer, val player: class_3222?) {
    val level get() = player?.opLevel ?: 4

    fun method_9207(): class_3222 = player ?: throw CommandSyntaxException("A player is required to run this command here")
    fun method_9211() = server
    fun method_9228(): class_1657? = player
    fun method_9213(text: class_2561) = send(text)
    /**
     * broadcastToOps is ignored; Minecraft also shows the feedback to other ops.
     */
    fun method_9226(feedback: Supplier<class_2561>, broadcastToOps: Boolean) = send(feedback.get())

    private fun send(text: class_2561) = player?.method_43496(text) ?: server.print("[console] ${text.string}")
}

/** Command tree builders. */
object class_2170 {
    fun method_9247(literal: String) = LiteralArgumentBuilder<class_2168>(literal)
    fun <T> method_9244(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<class_2168, T>(name, type)
}

/** A player argument: an online player by name. */
class class_2186 : ArgumentType<String> {
    /**
     * Only a plain name; Minecraft also takes selectors.
     */
    override fun parse(word: String) = word

    companion object {
        fun method_9305() = class_2186()
        fun method_9315(context: CommandContext<class_2168>, name: String): class_3222 =
            context.source.method_9211().player(context.getArgument(name)) ?: throw CommandSyntaxException("No player was found")
    }
}

/** A game-profile argument: any player the server has seen, online or not. */
class class_2191 : ArgumentType<String> {
    override fun parse(word: String) = word

    companion object {
        fun method_9329() = class_2191()
        fun method_9330(context: CommandContext<class_2168>, name: String): Collection<GameProfile> =
            listOf(context.source.method_9211().profile(context.getArgument(name)) ?: throw CommandSyntaxException("Unknown player"))
    }
}
