package com.cobblemon.chunkmanager.migration

/**
 * Result of an overflow handling attempt.
 */
sealed class OverflowResult {
    /**
     * Successfully migrated and/or despawned entities.
     */
    data class Success(val migrated: Int, val despawned: Int) : OverflowResult()

    /**
     * Failed to handle overflow.
     */
    data class Failure(val reason: String) : OverflowResult()
}
