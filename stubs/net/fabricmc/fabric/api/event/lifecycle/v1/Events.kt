// Stand-in for Fabric API's server lifecycle and tick events.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.server.MinecraftServer

/**
 * Fabric calls these through each event's invoker(); here the host loops over the listeners
 * itself.
 */
object ServerLifecycleEvents {
    val SERVER_STARTED = Event<ServerStarted>()
    val SERVER_STOPPING = Event<ServerStopping>()

    fun interface ServerStarted { fun onServerStarted(server: MinecraftServer) }
    fun interface ServerStopping { fun onServerStopping(server: MinecraftServer) }
}

object ServerTickEvents {
    val END_SERVER_TICK = Event<EndTick>()

    fun interface EndTick { fun onEndTick(server: MinecraftServer) }
}
