// Stand-in for the Pokémon mod's PokemonEntity, and its spawner: a spawn posts POKEMON_ENTITY_SPAWN
// and the entity joins the level only when no handler cancelled it.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.SpawnEvent
import com.cobblemon.mod.common.api.events.SpawnablePosition
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.entity.Mob

class PokemonEntity(level: ServerLevel, val pokemon: Pokemon) : Mob(level) {
    /** Set while the Pokémon fights in a battle. */
    var battleId: UUID? = null
    var isBusy = false
    override val dimensions = EntityDimensions(0.6f, 1.0f)

    companion object {
        /** Spawns [pokemon] on [pos]; null when a spawn handler cancelled it. */
        fun spawn(level: ServerLevel, pos: BlockPos, pokemon: Pokemon): PokemonEntity? {
            val entity = PokemonEntity(level, pokemon)
            entity.setPos(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
            val event = SpawnEvent(entity, SpawnablePosition(level, pos))
            CobblemonEvents.POKEMON_ENTITY_SPAWN.post(event)
            if (event.isCanceled) return null
            level.addFreshEntity(entity)
            return entity
        }
    }
}
