/*
 * Checks the CobbleOptimizer compatibility, which the load log reports as detected. AI freezing is
 * left to it once the config is reloaded with deferAiToCobbleOptimizer on, and its despawn
 * protection spares Pokémon from budget despawns.
 */
package com.cobblemon.chunkmanager

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Runs with the CobbleOptimizer stand-in installed. */
class CobbleOptimizerTest : ServerTest() {
    companion object {
        @JvmStatic
        @BeforeAll
        fun installCobbleOptimizer() {
            // This is set before any test of the class starts its server.
            System.setProperty("standin.mods", "cobbleoptimizer")
        }
    }

    @Test
    fun `AI freezing is left to CobbleOptimizer once deferring is reloaded on, and its protection spares Pokémon`() {
        assertTrue("CobbleOptimizer detected" in Host.loadLog)
        op.configure("deferAiToCobbleOptimizer" to false)
        val wild = op.frozenPokemon()
        assertTrue(wild.isNoAi)
        op.configure("deferAiToCobbleOptimizer" to true)
        op.server.tick()
        assertFalse(wild.isNoAi)

        val pokemon = listOf(5, 60, 5, 5).map { level -> op.spawn { this.level = level }!! }
        op.configure("maxEntitiesPerChunk" to 1, "budgetOverflowStrategy" to "DESPAWN")
        op.type("/ccm migrate")
        assertEquals(listOf(true, false, true, false), pokemon.map { it.isRemoved })
    }
}
