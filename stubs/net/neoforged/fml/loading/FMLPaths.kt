// Stand-in for NeoForge's FMLPaths: the game directory is run/ under the working directory, its
// config folder run/config.
package net.neoforged.fml.loading

import java.nio.file.Path
import java.nio.file.Paths

enum class FMLPaths(private val relative: String) {
    CONFIGDIR("run/config");

    fun get(): Path = Paths.get(relative).toAbsolutePath()
}
