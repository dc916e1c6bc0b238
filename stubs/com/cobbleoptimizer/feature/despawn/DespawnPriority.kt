// Stand-in for CobbleOptimizer's despawn protection (an optional other mod that can't be had here),
// called by compat/CobbleOptimizerCompat through reflection.
package com.cobbleoptimizer.feature.despawn

import com.cobbleoptimizer.config.BatchDespawnConfig
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity

object DespawnPriority {
    fun isProtected(entity: PokemonEntity, config: BatchDespawnConfig) = entity.pokemon.level >= config.protectedMinLevel
}
