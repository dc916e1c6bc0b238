package com.cobblemon.chunkmanager.heatmap

import com.cobblemon.chunkmanager.config.ChunkManagerConfig
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.phys.AABB

/**
 * Tracks chunk "heat" — how dense/active a chunk is with PokemonEntities.
 *
 * Rather than scanning every loaded chunk every tick, the heatmap scans a
 * bounded round-robin slice of loaded chunks each tick, and refreshes its
 * list at most every [ChunkManagerConfig.heatmapScanInterval] ticks.
 *
 * Classification uses the formula
 * `entityCount + activityScore` against the configured
 * [ChunkManagerConfig.warmThreshold] / [ChunkManagerConfig.hotThreshold].
 */
class ChunkHeatMap(var config: ChunkManagerConfig) {

    /** All currently known chunks tracked by the heatmap, keyed by packed pos. */
    private val chunkData = ConcurrentHashMap<Long, ChunkHeatData>()

    /** Chunks known to be loaded (fed by chunk load/unload events). */
    private val loadedChunks = ConcurrentHashMap.newKeySet<Long>()

    /** Round-robin cursor over the loaded chunk list for tick-time scans. */
    private var scanCursor = 0

    /** Snapshot of [loadedChunks] used for the current scan cycle. */
    private var scanList: List<Long> = emptyList()

    /** Tick at which the next full scan cycle starts. */
    private var nextCycleTick = 0L

    fun onChunkLoad(pos: ChunkPos) {
        val key = pos.toLong()
        loadedChunks.add(key)
        // putIfAbsent keeps existing data if a load event fires twice for the same chunk.
        chunkData.putIfAbsent(key, ChunkHeatData(pos))
    }

    fun onChunkUnload(pos: ChunkPos) {
        val key = pos.toLong()
        loadedChunks.remove(key)
        // Dropping the data means a reloaded chunk starts again with zero activity.
        chunkData.remove(key)
    }

    /**
     * Advances the round-robin scan by up to [ChunkManagerConfig.maxChunkScansPerTick]
     * chunks and returns nothing — updates [chunkData] in place.
     */
    fun tickScan(level: ServerLevel, currentTick: Long) {
        // Start a new cycle once the previous one is fully drained and the interval has elapsed
        if (scanCursor >= scanList.size) {
            // The cursor stays at the end, so every tick re-checks the interval until the cycle
            // may start.
            if (currentTick < nextCycleTick) return
            // The snapshot keeps indices stable while load and unload events change the set.
            // Unloaded keys are skipped below.
            scanList = loadedChunks.toList()
            scanCursor = 0
            // The interval counts from the start of a cycle. If draining takes longer, the next
            // cycle starts as soon as this one drains.
            nextCycleTick = currentTick + config.heatmapScanInterval
        }

        // For example, with cursor 40, a cap of 32 and 50 keys, this tick scans indices 40..49 and
        // finishes the cycle.
        val end = minOf(scanCursor + config.maxChunkScansPerTick, scanList.size)
        for (i in scanCursor until end) {
            val key = scanList[i]
            // Skipping here stops scanSingleChunk from recreating data for a chunk unloaded since
            // the snapshot.
            if (loadedChunks.contains(key)) {
                scanSingleChunk(level, ChunkPos(key), key)
            }
        }
        scanCursor = end
    }

    private fun scanSingleChunk(level: ServerLevel, pos: ChunkPos, key: Long) {
        val data = chunkData.getOrPut(key) { ChunkHeatData(pos) }

        val pokemonEntities = pokemonInChunk(level, pos)
        data.entityCount = pokemonEntities.size

        // Each player counts only in the chunk holding their block position.
        data.playersPresent = level.players().count { ChunkPos(it.blockPosition()).toLong() == key }

        // Active battles = Pokemon entities currently in a battle. Any failure
        // while reading the battle id counts as not in battle.
        data.activeBattles = pokemonEntities.count { entity ->
            try {
                entity.battleId != null
            } catch (_: Exception) {
                false
            }
        }

        // Apply exponential decay so a quiet chunk drifts toward COLD over time.
        data.activityScore *= (1.0 - config.activityDecayRate)
        // Decay is applied before the bonuses. With a steady bonus b and rate r, the score settles
        // at b/r. For example, a bonus of 5 at a rate of 0.1 settles at 50.
        if (data.activityScore < 0.0) data.activityScore = 0.0

        if (data.activeBattles > 0) {
            data.activityScore += config.battleActivityBonus * data.activeBattles
        }

        if (data.playersPresent > 0) {
            data.activityScore += config.playerPresenceBonus * data.playersPresent
        }

        // This uses the server's own tick counter, not the currentTick passed to tickScan.
        data.lastScanTick = level.server.tickCount.toLong()
    }

    /** Returns the live heat data for [pos], or null if untracked. */
    fun getHeatData(pos: ChunkPos): ChunkHeatData? = chunkData[pos.toLong()]

    fun getHeatLevel(pos: ChunkPos): HeatLevel {
        // An untracked chunk reads as COLD rather than failing.
        val data = chunkData[pos.toLong()] ?: return HeatLevel.COLD
        return data.classify(config.warmThreshold, config.hotThreshold)
    }

    /** Synchronous entity count for [pos]. Returns 0 if untracked. */
    fun getEntityCount(pos: ChunkPos): Int = chunkData[pos.toLong()]?.entityCount ?: 0

    /** Returns all currently tracked data (live view). */
    fun getAllLoadedData(): Collection<ChunkHeatData> = chunkData.values

    /**
     * Increment/decrement the cached entity count for a chunk outside the scan
     * cycle. Useful for reacting immediately to a Pokemon being added/removed
     * without waiting for the next round-robin pass.
     */
    fun adjustEntityCount(pos: ChunkPos, delta: Int) {
        val data = chunkData[pos.toLong()] ?: return
        // The count is floored at zero. The next scan overwrites it with a fresh count.
        data.entityCount = (data.entityCount + delta).coerceAtLeast(0)
    }

    fun updateConfig(newConfig: ChunkManagerConfig) {
        // A cycle already in progress keeps its nextCycleTick; the new interval applies from the
        // next cycle.
        this.config = newConfig
    }

    companion object {
        /**
         * Builds an [AABB] covering the full vertical extent of [pos]'s column.
         */
        fun chunkBox(level: ServerLevel, pos: ChunkPos): AABB {
            // The upper X/Z bounds lie on the neighbouring chunk's edge, so the entity filter in
            // pokemonInChunk removes entities from adjacent chunks.
            return AABB(
                pos.minBlockX.toDouble(),
                level.minBuildHeight.toDouble(),
                pos.minBlockZ.toDouble(),
                (pos.minBlockX + 16).toDouble(),
                level.maxBuildHeight.toDouble(),
                (pos.minBlockZ + 16).toDouble()
            )
        }

        /**
         * Collects all [PokemonEntity]s currently inside [pos]'s column.
         *
         * @param level The server world.
         * @param pos   The chunk column to query.
         * @return      Non-null list of matching PokemonEntities.
         */
        fun pokemonInChunk(level: ServerLevel, pos: ChunkPos): List<PokemonEntity> {
            val aabb = chunkBox(level, pos)
            // shr 4 floors negative coordinates. For example, blockX -1 maps to chunk -1.
            return level.getEntitiesOfClass(PokemonEntity::class.java, aabb) { entity ->
                (entity.blockX shr 4) == pos.x && (entity.blockZ shr 4) == pos.z
            }
        }
    }
}
