// Stand-in for Minecraft's server players, their network handler, the player manager and the
// registry access object, written from how PokePinks calls them. A player keeps the chat lines it
// received and at most one open screen; the console prints both.
package net.minecraft

import com.mojang.authlib.GameProfile
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.server.MinecraftServer

/** Any player entity. */
open class class_1657

/** A player on the server. */
class class_3222(val field_13995: MinecraftServer, val profile: GameProfile, var opLevel: Int) : class_1657() {
    val messages = CopyOnWriteArrayList<String>()
    var screen: class_1707? = null
    private val inventory = class_1661()
    private var syncId = 0

    fun method_5667(): UUID = profile.id
    fun method_5477(): class_2561 = class_2561.method_43470(profile.name)

    fun method_43496(text: class_2561) {
        messages += text.string
        field_13995.print("[${profile.name}] ${text.string}")
    }

    /** Opens a screen; the one open before it is closed first. */
    fun method_17355(factory: class_747) {
        method_7346()
        val menu = factory.factory(++syncId, inventory, this)
        screen = menu
        field_13995.print("[${profile.name}] screen \"${factory.title.string}\"")
        menu.inventory.stacks.forEachIndexed { slot, stack ->
            val name = stack.method_7964().string
            if (stack.method_7960() || name.isBlank()) return@forEachIndexed
            val lore = stack.get(class_9334.field_49632)?.lines.orEmpty().map { it.string }
            field_13995.print((listOf("  slot $slot: $name") + lore).joinToString(" | "))
        }
    }

    /** Closes the open screen, running its menu's close method. */
    fun method_7346() {
        val open = screen ?: return
        screen = null
        open.method_7595(this)
    }
}

/** A player's network handler. */
class class_3244(val field_14140: class_3222)

/** The server's registry access, handed to Pokemon saving and loading. */
class class_5455

/** The player manager: the online players. */
class class_3324(private val server: MinecraftServer) {
    val players = CopyOnWriteArrayList<class_3222>()

    fun method_14602(uuid: UUID) = players.firstOrNull { it.method_5667() == uuid }
    fun method_14571(): List<class_3222> = players

    /**
     * overlay is ignored; Minecraft would show the text on the action bar.
     */
    fun method_43514(text: class_2561, overlay: Boolean) {
        players.forEach { it.messages += text.string }
        server.print("[broadcast] ${text.string}")
    }
}
