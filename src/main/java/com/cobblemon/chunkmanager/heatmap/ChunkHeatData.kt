package com.cobblemon.chunkmanager.heatmap

import net.minecraft.world.level.ChunkPos

/**
 * Activity/density data for a single chunk. Stored in [ChunkHeatMap].
 *
 * All fields are *signals* only; the actual classification is derived from
 * [ChunkHeatMap.getHeatLevel] using configured thresholds.
 */
data class ChunkHeatData(
    val pos: ChunkPos,
    var entityCount: Int = 0,
    var activityScore: Double = 0.0,
    var playersPresent: Int = 0,
    var activeBattles: Int = 0,
    var lastScanTick: Long = 0L
) {
    /**
     * The two signals are summed without weights. For example, 3 entities plus an activity of 2.5
     * gives 5.5.
     */
    fun compositeScore(): Double = entityCount + activityScore

    fun classify(warmThreshold: Int, hotThreshold: Int): HeatLevel {
        val score = compositeScore()
        return when {
            // HOT is checked first, and a score equal to a threshold reaches that level.
            score >= hotThreshold -> HeatLevel.HOT
            score >= warmThreshold -> HeatLevel.WARM
            else -> HeatLevel.COLD
        }
    }
}
