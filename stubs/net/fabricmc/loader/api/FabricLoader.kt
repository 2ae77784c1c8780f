// Stand-in for the Fabric loader: the config folder is config/ in the server's run folder.
package net.fabricmc.loader.api

import java.nio.file.Path
import java.nio.file.Paths

class FabricLoader private constructor() {
    var gameDir: Path = Paths.get("").toAbsolutePath()
    val configDir: Path get() = gameDir.resolve("config")

    companion object {
        private val INSTANCE = FabricLoader()

        fun getInstance() = INSTANCE
    }
}
