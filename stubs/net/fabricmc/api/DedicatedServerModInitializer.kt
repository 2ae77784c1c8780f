// Stand-in for the Fabric loader's dedicated-server entry point type.
package net.fabricmc.api

interface DedicatedServerModInitializer {
    fun onInitializeServer()
}
