/*
 * Exercises the per-chunk entity budget: a full chunk cancels spawns into it, the periodic
 * enforcement pass handles the overflow with MIGRATE or DESPAWN, and /ccm migrate does the same
 * for the caller's chunk on demand. Results are read from the status lines, from which entities
 * moved or were removed, and from the packets sent to the operator.
 */
package com.cobblemon.chunkmanager

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket
import net.minecraft.world.level.ChunkPos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BudgetTest : ServerTest() {
    @Test
    fun `a spawn into a full chunk is cancelled, and the others are counted at once`() {
        op.configure("maxEntitiesPerChunk" to 3)
        // The handler outlives this test, so it cancels only while the flag is set.
        var otherHandlerCancels = true
        CobblemonEvents.POKEMON_ENTITY_SPAWN.subscribe(Priority.HIGHEST) { if (otherHandlerCancels) it.cancel() }
        // A spawn cancelled by another handler must not count against the chunk; otherwise the
        // loop below would get only two spawns through.
        assertNull(op.spawn())
        otherHandlerCancels = false
        // Each spawn is counted as it happens, with no scan in between, so the fourth into chunk
        // (0, 0) is cancelled at the budget of 3.
        assertEquals(listOf(true, true, true, false), List(4) { op.spawn() != null })
        // (20, 64, 0) lies in chunk (1, 0), which has its own budget.
        assertNotNull(op.spawn(BlockPos(20, 64, 0)))
        assertEquals("§7Entities: §f3 §7/ §f3 §7(budget)", op.type("/ccm status")[2])
    }

    @Test
    fun `enforcement moves the overflow to free chunks nearby, and despawns the unprotected with one packet`() {
        val plain = List(5) { op.spawn()!! }
        val shiny = op.spawn { shiny = true; level = 1 }!!
        op.server.ticks(2)
        op.configure(
            "maxEntitiesPerChunk" to 4, "migrationTargetMinFreeSlots" to 1, "budgetEnforcementInterval" to 20,
            "budgetOverflowStrategy" to "MIGRATE"
        )
        // Six entities against a budget of 4 leave 2 over, and the first two plain ones spawned
        // are moved, each to an adjacent chunk at the same height.
        op.server.ticks(20)
        val moved = plain.filter { it.chunkPosition() != ChunkPos(0, 0) }
        assertEquals(plain.take(2), moved)
        for (pokemon in moved) {
            assertEquals(64.0, pokemon.y)
            assertEquals(1, op.serverLevel().distance(op, pokemon.chunkPosition()))
        }

        op.configure(
            "maxEntitiesPerChunk" to 1, "budgetEnforcementInterval" to 20, "budgetOverflowStrategy" to "DESPAWN",
            "migrationSelectionStrategy" to "LOWEST_LEVEL"
        )
        // The chunk now holds three plain Pokémon and the shiny, 3 over a budget of 1. Still, only
        // two are discarded, and the level-1 shiny, the lowest level there, is spared.
        op.server.ticks(20)
        val discarded = plain.filter { it.isRemoved }
        assertEquals(plain.drop(2).take(2), discarded)
        assertFalse(shiny.isRemoved)
        // The operator has been sent exactly one packet, a single remove-entities packet listing
        // the discarded ids in the order they were removed.
        val packet = op.connection.sentPackets.single() as ClientboundRemoveEntitiesPacket
        assertEquals(discarded.map { it.id }, packet.entityIds)
    }

    @Test
    fun `migrate handles the caller's chunk on demand, or says it is within budget`() {
        repeat(2) { op.spawn() }
        op.server.ticks(2)
        // Two entities against the default budget of 16 are within budget, so nothing is handled.
        assertEquals(listOf("§aChunk [0, 0] is within budget (2/16)."), op.type("/ccm migrate"))
        op.configure("maxEntitiesPerChunk" to 1, "migrationTargetMinFreeSlots" to 1, "budgetOverflowStrategy" to "MIGRATE")
        // With a budget of 1, one of the two is excess and is migrated.
        assertEquals(
            listOf("§eHandling 1 excess entities from [0, 0] (MIGRATE)...", "§aDone: §amigrated 1"),
            op.type("/ccm migrate")
        )
    }
}
