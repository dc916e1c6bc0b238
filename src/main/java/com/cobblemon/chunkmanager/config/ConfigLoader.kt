package com.cobblemon.chunkmanager.config

import com.cobblemon.chunkmanager.util.Logger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.nio.file.Files
import java.nio.file.Path
import net.neoforged.fml.loading.FMLPaths

/**
 * Loads and persists [ChunkManagerConfig] from a JSON file in the games config directory.
 *
 * Config file: config/cobble_chunk_manager.json
 *
 * Behaviour:
 *  - If the file does not exist, writes the default config (pretty-printed).
 *  - If the file exists, deserializes it and runs [ChunkManagerConfig.validated].
 *  - If the re-serialized config differs from the file contents, re-saves the file.
 *  - If the file is unparseable (corrupt JSON etc.), logs the error and falls back
 *    to compile-time defaults without crashing.
 */
object ConfigLoader {

    /**
     * Pretty printing is used both for saving and for the comparison on load. Otherwise every load
     * would see a difference and rewrite the file.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    private val configPath: Path =
        FMLPaths.CONFIGDIR.get().resolve("cobble_chunk_manager.json")

    fun loadOrCreate(): ChunkManagerConfig {
        return try {
            if (!Files.exists(configPath)) {
                val defaults = ChunkManagerConfig()
                save(defaults)
                Logger.info("Default config created at $configPath")
                defaults
            } else {
                val raw = Files.readString(configPath)
                // Gson returns null for empty or blank input. Throwing sends that case to the
                // defaults fallback below.
                val loaded = gson.fromJson(raw, ChunkManagerConfig::class.java)
                    ?: throw IllegalStateException("config file is empty")

                val validated = loaded.validated()
                // Data class equality compares every field, so any clamp triggers the warning.
                if (validated != loaded) {
                    Logger.warn("Some config values were invalid or out of range and have been corrected")
                }

                // Re-save when the normalized JSON differs from the file on disk
                val reserializedRaw = gson.toJson(validated)
                // The trim ignores surrounding whitespace such as a trailing newline. Reordered
                // keys, missing keys or corrected values still cause a rewrite.
                if (reserializedRaw != raw.trim()) {
                    save(validated)
                }

                Logger.info("Config loaded from $configPath")
                validated
            }
        } catch (e: Exception) {
            // A parse, read or save failure ends here. A corrupt file is left on disk untouched.
            Logger.error("Failed to load config, using defaults: ${e.message}")
            ChunkManagerConfig()
        }
    }

    fun save(config: ChunkManagerConfig) {
        // This does nothing when the directory already exists.
        Files.createDirectories(configPath.parent)
        Files.writeString(configPath, gson.toJson(config))
    }
}
