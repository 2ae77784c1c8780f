package dev.cannon.pokepinks.util

import dev.cannon.pokepinks.PokePinks

import me.lucko.fabric.api.permissions.v0.Permissions

import net.minecraft.class_2168
import net.minecraft.class_3222

/**
 * Permission nodes via fabric-permissions-api.
 *
 * All nodes are derived from the configured [permissionRoot]:
 *  - use -> [root].use   (granted by default)
 *  - staff -> [root].staff (default op level 2)
 */
object Perms {
    /**
     * Read on every access, so a changed permissionRoot takes effect without rebuilding the node
     * names.
     */
    private val root get() = PokePinks.config.permissionRoot

    val USE get() = "$root.use"
    val STAFF get() = "$root.staff"

    /**
     * Defaults to true, so players with no explicit setting may use the plugin.
     */
    fun canUse(player: class_3222): Boolean =
        Permissions.check(player, USE, true)

    /**
     * Without an explicit node, staff falls back to op permission level 2.
     */
    fun isStaff(player: class_3222): Boolean =
        Permissions.check(player, STAFF, 2)

    /**
     * Same check for command sources, so console and other non-player senders are covered.
     */
    fun isStaff(source: class_2168): Boolean =
        Permissions.check(source, STAFF, 2)

    /** Checks an arbitrary node, denied by default. */
    fun has(player: class_3222, node: String): Boolean =
        Permissions.check(player, node, false)
}
