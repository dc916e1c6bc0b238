/*
 * Follows the mod from loading to stopping. It covers construction by the loader with setup for
 * both levels, the config file being written, clamped or kept on reload, and a reload reaching
 * every level at once. It also covers frozen Pokémon being released when the server stops, and a
 * later server in the same JVM starting with no entities counted.
 */
package com.cobblemon.chunkmanager

import com.cobblemon.chunkmanager.config.ChunkManagerConfig
import com.cobblemon.chunkmanager.tick.AiSuppression
import com.google.gson.Gson
import java.nio.file.Files
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.Level
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LifecycleTest : ServerTest() {
    /**
     * Reads the file back, so the tests see what reload wrote to disk rather than what is held in
     * memory.
     */
    private fun fileConfig() = Gson().fromJson(Files.readString(Host.configFile), ChunkManagerConfig::class.java)

    @Test
    fun `the loader constructs the mod, which logs its version, wires its parts and sets up both levels`() {
        assertTrue("CobbleChunkManager v1.0.0 loading..." in Host.loadLog)
        assertTrue("Initialized for 2 levels" in startLog)
        assertEquals("§7Loaded chunks: §f81", op.type("/ccm budget")[2])
        op.spawn()
        assertEquals("§7Entities: §f1 §7/ §f16 §7(budget)", op.type("/ccm status")[2])
    }

    @Test
    fun `the config file is written when missing, clamped and rewritten when out of range, kept when unreadable`() {
        Files.delete(Host.configFile)
        op.type("/ccm reload")
        // A missing file is recreated with the defaults.
        assertEquals(ChunkManagerConfig(), fileConfig())

        Files.writeString(Host.configFile, """{"warmThreshold": 20, "migrationSearchRadius": 0}""")
        assertTrue("invalid or out of range" in Host.logOf { op.type("/ccm reload") })
        // warmThreshold 20 is brought down to the default hot threshold, 12, and radius 0 is
        // raised to 1. The clamped values are then written back to the file.
        assertEquals(ChunkManagerConfig(warmThreshold = 12, migrationSearchRadius = 1), fileConfig())

        // Unreadable text, the empty string included, is left in the file untouched, while the
        // loaded config falls back to the defaults.
        for (unreadable in listOf("{ not json", "")) {
            Files.writeString(Host.configFile, unreadable)
            assertTrue("Failed to load config, using defaults" in Host.logOf { op.type("/ccm reload") })
            assertEquals(unreadable, Files.readString(Host.configFile))
            assertEquals(ChunkManagerConfig(), CobbleChunkManager.config)
        }
    }

    @Test
    fun `reload applies the new values to every level's heat map and budget manager at once`() {
        val pokemon = List(3) { op.spawn()!! }
        op.server.ticks(2)
        assertEquals("§7Heat Level: §bCOLD§r", op.type("/ccm status")[1])
        op.configure(
            "hotThreshold" to 3, "warmThreshold" to 2, "maxEntitiesPerChunk" to 2,
            "budgetOverflowStrategy" to "DESPAWN", "budgetEnforcementInterval" to 1
        )
        // The same three Pokémon read COLD under the defaults and HOT right after the reload, with
        // no tick in between.
        assertEquals("§7Heat Level: §cHOT§r", op.type("/ccm status")[1])
        // The nether's heat map, where the player is not, holds the reloaded value too.
        assertEquals(3, CobbleChunkManager.heatMapFor(op.server.getLevel(Level.NETHER)).config.hotThreshold)
        op.server.tick()
        // With an interval of 1, one tick enforces the budget: 3 against a budget of 2 discards
        // exactly one.
        assertEquals(1, pokemon.count { it.isRemoved })
    }

    @Test
    fun `stopping releases frozen Pokémon, and a later server in the process starts empty`() {
        val pokemon = op.frozenPokemon()
        assertTrue(pokemon.isNoAi)

        op.server.stop()
        // Stopping the server releases it, with no player coming near.
        assertFalse(pokemon.isNoAi || AiSuppression.TAG in pokemon.tags)
        op = MinecraftServer().run { start(); addPlayer("Op", 4) }
        // Nothing counted on the stopped server carries over to the new one.
        assertEquals("§7Entities: §f0 §7/ §f16 §7(budget)", op.type("/ccm status")[2])
    }
}
