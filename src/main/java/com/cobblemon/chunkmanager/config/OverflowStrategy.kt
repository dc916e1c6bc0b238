/*
 * Declares a fixed set of three overflow choices, with no fields or methods.
 */
package com.cobblemon.chunkmanager.config

enum class OverflowStrategy { MIGRATE, DESPAWN, MIGRATE_THEN_DESPAWN }
