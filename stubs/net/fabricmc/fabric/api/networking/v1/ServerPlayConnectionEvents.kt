// Stand-in for Fabric API's player connection events. The packet sender is not used by PokePinks
// and comes as null.
package net.fabricmc.fabric.api.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_3244
import net.minecraft.server.MinecraftServer

object ServerPlayConnectionEvents {
    val JOIN = Event<Join>()
    val DISCONNECT = Event<Disconnect>()

    fun interface Join { fun onPlayReady(handler: class_3244, sender: Any?, server: MinecraftServer) }
    fun interface Disconnect { fun onPlayDisconnect(handler: class_3244, server: MinecraftServer) }
}
