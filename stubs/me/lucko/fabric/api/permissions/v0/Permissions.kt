// Stand-in for the Fabric permissions API with a plain permissions provider: a node set for a
// player wins; otherwise the boolean default, or the op level against the level asked for.
package me.lucko.fabric.api.permissions.v0

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_2168
import net.minecraft.class_3222

object Permissions {
    /** The provider's nodes, set by the console's `perm` line. */
    val nodes = ConcurrentHashMap<UUID, MutableMap<String, Boolean>>()

    private fun set(player: class_3222, node: String) = nodes[player.method_5667()]?.get(node)

    fun check(player: class_3222, node: String, default: Boolean) = set(player, node) ?: default
    fun check(player: class_3222, node: String, level: Int) = set(player, node) ?: (player.opLevel >= level)
    fun check(source: class_2168, node: String, level: Int) =
        source.player?.let { check(it, node, level) } ?: (source.level >= level)
}
