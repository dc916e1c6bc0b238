// Stand-in for the Pokémon mod's events: POKEMON_ENTITY_SPAWN, an observable whose handlers run in
// priority order, and its cancellable spawn event.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel

object CobblemonEvents {
    val POKEMON_ENTITY_SPAWN = EventObservable<SpawnEvent<PokemonEntity>>()
}

class EventObservable<T> {
    private val handlers = ArrayList<Pair<Priority, (T) -> Unit>>()

    /** Handlers of the same priority run in the order they subscribed. */
    fun subscribe(priority: Priority = Priority.NORMAL, handler: (T) -> Unit) {
        handlers += priority to handler
        handlers.sortBy { it.first }
    }

    fun post(event: T) = handlers.forEach { it.second(event) }
}

abstract class Cancelable {
    var isCanceled = false
        private set

    fun cancel() {
        isCanceled = true
    }
}

class SpawnablePosition(val world: ServerLevel, val position: BlockPos)

class SpawnEvent<T>(val entity: T, val spawnablePosition: SpawnablePosition) : Cancelable()
