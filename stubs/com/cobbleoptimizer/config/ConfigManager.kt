// Stand-in for CobbleOptimizer's configuration (an optional other mod that can't be had here), read
// by compat/CobbleOptimizerCompat through reflection: run/config/cobbleoptimizer.json, or the defaults.
package com.cobbleoptimizer.config

import com.google.gson.Gson
import java.nio.file.Files
import net.neoforged.fml.loading.FMLPaths

/** Pokémon of at least [protectedMinLevel] are spared by batch despawns. */
data class BatchDespawnConfig(val protectedMinLevel: Int = 50)

data class CobbleOptimizerConfig(val batchDespawn: BatchDespawnConfig = BatchDespawnConfig())

object ConfigManager {
    val config: CobbleOptimizerConfig by lazy {
        val path = FMLPaths.CONFIGDIR.get().resolve("cobbleoptimizer.json")
        if (Files.exists(path)) Gson().fromJson(Files.readString(path), CobbleOptimizerConfig::class.java)
        else CobbleOptimizerConfig()
    }
}
