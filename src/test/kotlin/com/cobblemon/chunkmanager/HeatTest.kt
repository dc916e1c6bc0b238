/*
 * Checks heat tracking through the /ccm status, heatmap and budget commands. It covers how scans
 * count Pokémon, players and battles, how each cycle decays the activity score and adds the
 * bonuses, and which chunks the reports show. It also checks that these commands refuse the
 * console and callers below permission level 2.
 */
package com.cobblemon.chunkmanager

import java.util.UUID
import net.minecraft.core.BlockPos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HeatTest : ServerTest() {
    @Test
    fun `scans count Pokémon, players and battles, and each cycle decays the score and adds the bonuses`() {
        op.spawn()
        op.spawn()!!.battleId = UUID.randomUUID()
        op.server.ticks(2)
        // One Pokémon in battle plus one idle gives an entity count of 2 and activity 4.00. The
        // composite is 2 + 4.00 = 6.00, which reads as WARM.
        assertEquals(
            listOf(
                "§7Heat Level: §6WARM§r", "§7Entities: §f2 §7/ §f16 §7(budget)", "§7Activity Score: §f4.00",
                "§7Composite Score: §f6.00", "§7Players Present: §f1", "§7Active Battles: §f1"
            ),
            op.type("/ccm status").subList(1, 7)
        )
        // The score stays at 4.00 until the next cycle, 100 ticks later, where the decayed 4.00
        // plus the same bonuses comes to 7.98.
        op.server.ticks(98)
        assertEquals("§7Activity Score: §f4.00", op.type("/ccm status")[3])
        op.server.ticks(2)
        assertEquals("§7Activity Score: §f7.98", op.type("/ccm status")[3])

        op.teleportTo(500.5, 64.0, 0.5)
        // Far from spawn the count is still 81, the same as at spawn, so the chunks left behind no
        // longer count as loaded.
        assertEquals("§7Loaded chunks: §f81", op.type("/ccm budget")[2])
    }

    @Test
    fun `status reports the caller's chunk with an over-budget line, and the console is refused`() {
        repeat(3) { op.spawn() }
        op.configure("maxEntitiesPerChunk" to 2)
        val status = op.type("/ccm status")
        assertEquals("§e--- Chunk Status [0, 0] ---", status.first())
        // 3 entities against a budget of 2 is one over. The console has no player, so status is
        // refused there.
        assertEquals("§cOVER BUDGET by 1 entities!", status.last())
        assertEquals(listOf("§cA player is required to run this command here"), op.server.console("ccm status"))
    }

    @Test
    fun `heatmap draws a grid coloured by heat around the player, then totals, with radius 1 to 8`() {
        repeat(6) { op.spawn() }
        op.server.ticks(2)
        val grid = op.type("/ccm heatmap")
        assertEquals(9, grid.size)
        assertEquals("§e--- Chunk Heatmap (radius 3) ---", grid[0])
        // Radius 3 gives 7 rows and 7 cells, and row 4 is the player's. Its centre cell is marked
        // with * and shows 6 in the WARM colour, and the empty cells read 0.
        assertEquals("§b[0]§r".repeat(3) + "§6[*6]§r" + "§b[0]§r".repeat(3), grid[4])
        assertEquals("§7Total: §f6 §7entities | §c0 HOT §7| §61 WARM", grid[8])
        assertEquals(5, op.type("/ccm heatmap 1").size)
        assertEquals(listOf("§c9 is out of range: 1 to 8"), op.type("/ccm heatmap 9"))
    }

    @Test
    fun `budget shows the totals and the ten worst chunks over budget, worst first`() {
        for (i in 0..10) {
            // Here cx = i % 5 - 2 and cz = i / 5 - 1, which gives 11 distinct chunks. For example,
            // i = 5 is chunk (-2, 0), the only one given 3. The total is 10 × 2 + 3 = 23, and
            // every chunk is over a budget of 1.
            repeat(if (i == 5) 3 else 2) { op.spawn(BlockPos((i % 5 - 2) * 16 + 8, 64, (i / 5 - 1) * 16 + 8)) }
        }
        op.configure("maxEntitiesPerChunk" to 1)
        val lines = op.type("/ccm budget")
        assertEquals(
            listOf(
                "§e--- Chunk Budget Overview ---", "§7Budget per chunk: §f1", "§7Loaded chunks: §f81",
                "§7Total entities: §f23", "§7Chunks over budget: §c11", "§e--- Over-budget Chunks ---",
                "§c  [-2, 0]: 3/1 (+2)"
            ),
            lines.take(7)
        )
        // Six header lines plus only the ten worst of the eleven chunks over budget.
        assertEquals(16, lines.size)
    }

    @Test
    fun `ccm commands need permission level 2`() {
        val guest = op.server.addPlayer("Guest", 1)
        for (command in listOf("/ccm status", "/ccm heatmap", "/ccm heatmap 2", "/ccm reload")) {
            // Below level 2 the ccm commands are not found at all, so every form, with or without
            // an argument, reads as unknown.
            assertTrue(guest.type(command).single().startsWith("§cUnknown or incomplete command"), command)
        }
        assertEquals("§e--- Chunk Status [0, 0] ---", op.server.addPlayer("Moderator", 2).type("/ccm status")[0])
    }
}
