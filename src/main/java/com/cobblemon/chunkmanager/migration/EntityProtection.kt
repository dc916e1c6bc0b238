package com.cobblemon.chunkmanager.migration

import com.cobblemon.chunkmanager.compat.CobbleOptimizerCompat
import com.cobblemon.chunkmanager.config.ChunkManagerConfig
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

/**
 * Shared entity protection logic for migration and despawn.
 *
 * - [isMovable] — safe for teleport (migration): wild, no battle/busy/persistence/riding/leash
 * - [isProtectedFromDespawn] — keep alive (despawn/discard): shiny/alpha/legendary/mythical/ultra beast/CobbleOptimizer
 */
object EntityProtection {

    /**
     * Checks if an entity is a wild Pokemon.
     */
    fun isWild(entity: PokemonEntity): Boolean {
        // If reading the state fails, the entity counts as not wild.
        return try {
            entity.pokemon.isWild
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks if an entity is safe to teleport to another chunk.
     *
     * Uses allowlist: only wild, non-battling, non-busy, non-persistent entities pass.
     * Explicitly excludes vehicles (carrying a rider), passengers and leashed entities.
     */
    fun isMovable(entity: PokemonEntity): Boolean {
        // Any failure while reading state makes the entity unmovable, so it stays where it is.
        return try {
            val pokemon = entity.pokemon
            pokemon.isWild
                    && entity.battleId == null
                    && !entity.isBusy
                    && !entity.isPersistenceRequired
                    && !entity.isVehicle
                    && !entity.isPassenger
                    && !entity.isLeashed
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks if an entity should be protected from despawn (discard/overflow).
     *
     * Protected when a config flag matches the Pokemon or CobbleOptimizer reports it as protected.
     * Used in [EntityMigrationService.handleOverflow] to decide whether an entity can be discarded.
     */
    fun isProtectedFromDespawn(entity: PokemonEntity, config: ChunkManagerConfig): Boolean {
        // This fails in the opposite direction to isMovable: if state cannot be read, the entity
        // is kept alive. A null from the compat check counts as unprotected. With every flag off,
        // only the compat check can protect an entity.
        return try {
            val pokemon = entity.pokemon

            // Config-protected Pokemon types
            (config.protectShiny && pokemon.shiny) ||
                    (config.protectAlpha && pokemon.isAlpha) ||
                    (config.protectLegendary && pokemon.isLegendary) ||
                    (config.protectMythical && pokemon.isMythical) ||
                    (config.protectUltraBeast && pokemon.isUltraBeast) ||
                    // CobbleOptimizer protection
                    CobbleOptimizerCompat.isProtectedFromDespawn(entity) == true
        } catch (e: Exception) {
            // Fail-safe: if reading entity state fails, protect from despawn
            true
        }
    }
}
