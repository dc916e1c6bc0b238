package com.cobblemon.chunkmanager.budget

import net.minecraft.world.level.ChunkPos

/**
 * Represents a chunk that has exceeded its entity budget.
 */
data class BudgetViolation(
    val chunkPos: ChunkPos,
    val currentCount: Int,
    val budget: Int,
    val excess: Int
)
