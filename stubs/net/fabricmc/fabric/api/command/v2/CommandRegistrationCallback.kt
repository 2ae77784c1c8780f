// Stand-in for Fabric API's command registration event. The registry access and environment are
// not used by PokePinks and come as null.
package net.fabricmc.fabric.api.command.v2

import com.mojang.brigadier.CommandDispatcher
import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_2168

fun interface CommandRegistrationCallback {
    fun register(dispatcher: CommandDispatcher<class_2168>, registryAccess: Any?, environment: Any?)

    companion object {
        val EVENT = Event<CommandRegistrationCallback>()
    }
}
