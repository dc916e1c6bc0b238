package com.cobblemon.chunkmanager.budget

import com.cobblemon.chunkmanager.config.ChunkManagerConfig
import com.cobblemon.chunkmanager.heatmap.ChunkHeatMap
import com.cobblemon.chunkmanager.migration.EntityMigrationService
import com.cobblemon.chunkmanager.migration.OverflowResult
import com.cobblemon.chunkmanager.util.Logger
import net.minecraft.server.level.ServerLevel

/**
 * Manages per-chunk entity budgets.
 *
 * Reads entity counts per chunk from the heat map and identifies overflow conditions.
 * When a chunk exceeds its budget, hands the excess entities to the
 * migration service for overflow handling.
 */
class ChunkBudgetManager(
    var config: ChunkManagerConfig
) {

    /**
     * Scans all loaded chunks for budget violations and handles overflow.
     *
     * For each over-budget chunk, requests overflow handling for up to
     * the configured number of migrations per pass.
     */
    fun enforce(
        level: ServerLevel,
        heatMap: ChunkHeatMap,
        migrationService: EntityMigrationService
    ) {
        // Violations come back worst first, so the chunks with the largest excess get overflow
        // handling before the rest.
        val violations = findViolations(heatMap)

        for (violation in violations) {
            // Caps each chunk's request, not the pass total: an excess of 12 with
            // maxMigrationsPerPass 5 asks for 5, and the chunk stays over budget until enforce
            // runs again.
            val entitiesToMove = minOf(violation.excess, config.maxMigrationsPerPass)
            val result = migrationService.handleOverflow(
                level, violation.chunkPos, entitiesToMove, heatMap, config
            )

            when (result) {
                is OverflowResult.Success -> {
                    // If both counts are zero, the log line ends with nothing after the colon.
                    val parts = mutableListOf<String>()
                    if (result.migrated > 0) parts.add("migrated ${result.migrated}")
                    if (result.despawned > 0) parts.add("despawned ${result.despawned}")
                    Logger.info("Chunk [${violation.chunkPos.x}, ${violation.chunkPos.z}]: ${parts.joinToString(", ")}")
                }
                is OverflowResult.Failure -> {
                    Logger.debug("Overflow handling skipped for [${violation.chunkPos.x}, ${violation.chunkPos.z}]: ${result.reason}")
                }
            }
        }
    }

    /**
     * Finds all chunks that exceed the entity budget.
     *
     * @param heatMap The heat map to scan
     * @return List of chunks over budget, sorted by excess (worst first)
     */
    private fun findViolations(heatMap: ChunkHeatMap): List<BudgetViolation> {
        val violations = mutableListOf<BudgetViolation>()

        for (data in heatMap.getAllLoadedData()) {
            // Strictly greater: a chunk at exactly the budget is not a violation, so excess is
            // always at least 1 (budget 20, count 23 gives excess 3).
            if (data.entityCount > config.maxEntitiesPerChunk) {
                violations.add(
                    BudgetViolation(
                        chunkPos = data.pos,
                        currentCount = data.entityCount,
                        budget = config.maxEntitiesPerChunk,
                        excess = data.entityCount - config.maxEntitiesPerChunk
                    )
                )
            }
        }

        // Sort by excess descending — handle worst offenders first
        violations.sortByDescending { it.excess }
        return violations
    }

    /**
     * Updates the config at runtime.
     */
    fun updateConfig(newConfig: ChunkManagerConfig) {
        // Takes effect on the next enforce call, which reads limits from config afresh.
        config = newConfig
    }
}
