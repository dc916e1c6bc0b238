package com.cobblemon.chunkmanager.tick

import com.cobblemon.chunkmanager.heatmap.ChunkHeatMap
import com.cobblemon.chunkmanager.heatmap.HeatLevel
import com.cobblemon.chunkmanager.migration.EntityProtection
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.ChunkPos

/**
 * Recomputes every loaded chunk's heat and applies the tick policy. The only state
 * we keep is the last known heat level per chunk (for transition detection) — heat itself
 * lives in [ChunkHeatMap], entity AI state in the entities themselves.
 */
class TickScheduler {
  private val lastHeatLevel = HashMap<Long, HeatLevel>()

  fun applyTickPolicy(level: ServerLevel, heatMap: ChunkHeatMap, currentTick: Long) {
    val config = heatMap.config
    val nearPlayers = chunksNearPlayers(level, config.playerNearbyChunkRadius)
    val coldInterval = config.coldTickInterval

    for (data in heatMap.getAllLoadedData()) {
      val key = data.pos.toLong()
      val rawHeat = data.classify(config.warmThreshold, config.hotThreshold)
      // Chunks within the player radius are raised from cold to warm.
      val heat = if (nearPlayers.contains(key) && rawHeat == HeatLevel.COLD) HeatLevel.WARM else rawHeat
      // put returns the previous level, or null for a chunk not seen before, so a first visit
      // always counts as changed.
      val changed = lastHeatLevel.put(key, heat) != heat
      // Adding the key spreads the periodic re-checks of cold chunks over different ticks.
      // floorMod keeps the result non-negative for negative keys, and a coldInterval of 0 throws.
      val periodicCold = heat == HeatLevel.COLD && Math.floorMod(currentTick + key, coldInterval.toLong()) == 0L

      if (!changed && !periodicCold) continue

      // Transition (or periodic re-check): reconcile this chunk's entities, whatever
      // direction the transition went, including a chunk seen for the first time.
      for (entity in ChunkHeatMap.pokemonInChunk(level, data.pos)) {
        if (heat == HeatLevel.COLD && EntityProtection.isMovable(entity)) {
          AiSuppression.suppress(entity)
        } else {
          // Warm/hot chunk, OR a Pokemon that is no longer movable:
          // AiSuppression.release no-ops cleanly when nothing was suppressed, and
          // clears noAi when something was.
          AiSuppression.release(entity)
        }
      }
    }
  }

  /** Forget transient transition state for the chunk. */
  fun clearChunk(chunkKey: Long) {
    // Once cleared, the chunk's next pass counts as changed and reconciles its entities again.
    lastHeatLevel.remove(chunkKey)
  }

  /** Drop all stored transition state. */
  fun clear() {
    lastHeatLevel.clear()
  }

  private fun chunksNearPlayers(level: ServerLevel, radius: Int): Set<Long> {
    val result = HashSet<Long>()
    for (player: ServerPlayer in level.players()) {
      // An arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1 rather
      // than 0.
      val cx = player.blockX shr 4
      val cz = player.blockZ shr 4
      // A radius of 0 covers only the player's own chunk. The set collapses the overlapping
      // squares of nearby players.
      for (dx in -radius..radius) {
        for (dz in -radius..radius) {
          result.add(ChunkPos.asLong(cx + dx, cz + dz))
        }
      }
    }
    return result
  }
}
