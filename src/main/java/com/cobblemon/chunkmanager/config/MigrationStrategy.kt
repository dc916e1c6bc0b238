/*
 * Declares a fixed set of three migration choices, with no fields or behaviour.
 */
package com.cobblemon.chunkmanager.config

enum class MigrationStrategy { LOWEST_LEVEL, NEWEST_SPAWN, RANDOM }
