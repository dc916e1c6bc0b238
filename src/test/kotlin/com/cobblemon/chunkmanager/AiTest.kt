/*
 * Checks that wild Pokémon left in COLD chunks away from players are frozen: they get noAi and
 * AiSuppression.TAG. It also checks that they are released when a player comes near, when their
 * chunk loads again, or when the console runs ccm unfreeze. The player is moved with teleportTo,
 * and the server's tick or ticks advance it so that freezing and release take effect.
 */
package com.cobblemon.chunkmanager

import com.cobblemon.chunkmanager.tick.AiSuppression
import net.minecraft.core.BlockPos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AiTest : ServerTest() {
    @Test
    fun `Pokémon in COLD chunks away from players lose their AI, late arrivals too, until a player comes near`() {
        // This one is already noAi before any freezing and never gets the tag, so it must stay
        // noAi when the player returns, unlike the tagged ones.
        val held = op.spawn()!!.apply { isNoAi = true }
        val pokemon = op.frozenPokemon()
        assertTrue(pokemon.isNoAi && AiSuppression.TAG in pokemon.tags)
        assertFalse(AiSuppression.TAG in held.tags)
        // This spawns in chunk (0, 0) after the player has left it, and five ticks are enough for
        // it to be frozen like the earlier one.
        val late = op.spawn(BlockPos(8, 64, 8))!!
        op.server.ticks(5)
        assertTrue(late.isNoAi)

        op.teleportTo(0.5, 64.0, 0.5)
        op.server.tick()
        assertFalse(pokemon.isNoAi || late.isNoAi || AiSuppression.TAG in pokemon.tags)
        assertTrue(held.isNoAi)
    }

    @Test
    fun `a frozen Pokémon is released when its chunk loads again`() {
        val pokemon = op.frozenPokemon()
        assertTrue(pokemon.isNoAi)
        op.teleportTo(500.5, 64.0, 0.5)
        op.teleportTo(50.5, 64.0, 0.5)
        assertFalse(pokemon.isNoAi || AiSuppression.TAG in pokemon.tags)
    }

    @Test
    fun `unfreeze from the console releases frozen and stray noAi wild Pokémon, not persistent ones`() {
        val frozen = op.frozenPokemon()
        val stray = op.spawn()!!.apply { isNoAi = true }
        val persistent = op.spawn()!!.apply { isNoAi = true; isPersistenceRequired = true }
        // Only frozen and stray are counted, since the persistent one is skipped although it is
        // noAi too.
        assertEquals(listOf("§aRe-enabled AI on 2 Pokémon in loaded chunks."), op.server.console("ccm unfreeze"))
        assertFalse(frozen.isNoAi || stray.isNoAi)
        assertTrue(persistent.isNoAi)
    }
}
