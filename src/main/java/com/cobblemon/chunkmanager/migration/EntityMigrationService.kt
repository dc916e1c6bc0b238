package com.cobblemon.chunkmanager.migration

import com.cobblemon.chunkmanager.config.ChunkManagerConfig
import com.cobblemon.chunkmanager.config.MigrationStrategy
import com.cobblemon.chunkmanager.config.OverflowStrategy
import com.cobblemon.chunkmanager.heatmap.ChunkHeatMap
import com.cobblemon.chunkmanager.tick.AiSuppression
import com.cobblemon.chunkmanager.util.Logger
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import it.unimi.dsi.fastutil.ints.IntArrayList
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.tags.BlockTags
import net.minecraft.tags.FluidTags
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3
import java.util.concurrent.ThreadLocalRandom

/**
 * Migrates or despawns entities when overflow occurs.
 */
class EntityMigrationService {

    /**
     * Handles overflow in a chunk by migrating or despawning entities.
     *
     * @param level The source level.
     * @param sourceChunk The chunk that is full.
     * @param count Number of entities to migrate/despawn.
     * @param heatMap The heat map for finding adjacent chunks.
     * @param config The current config.
     * @return Result containing migration and despawn counts.
     */
    fun handleOverflow(
        level: ServerLevel,
        sourceChunk: ChunkPos,
        count: Int,
        heatMap: ChunkHeatMap,
        config: ChunkManagerConfig
    ): OverflowResult {
        // Gather candidates
        val allCandidates = ChunkHeatMap.pokemonInChunk(level, sourceChunk)
        if (allCandidates.isEmpty()) {
            return OverflowResult.Failure("No Pokemon entities found in chunk")
        }

        // Only migrate individually safe entities
        val safeCandidates = allCandidates.filter { EntityProtection.isMovable(it) }
        if (safeCandidates.isEmpty()) {
            return OverflowResult.Failure("All entities are in battle, owned, or busy")
        }

        // Sort based on migration strategy
        val sortedCandidates = when (config.migrationSelectionStrategy) {
            MigrationStrategy.LOWEST_LEVEL -> safeCandidates.sortedBy { it.pokemon.level }
            MigrationStrategy.NEWEST_SPAWN -> safeCandidates.sortedBy { it.tickCount }
            MigrationStrategy.RANDOM -> safeCandidates.shuffled()
        }

        // Kotlin's take() throws on a negative count. A count of zero handles nothing and ends in
        // Failure. A count above the candidate total handles every movable entity.
        val toHandle = sortedCandidates.take(count)
        var migrated = 0
        val failedForDespawn = mutableListOf<PokemonEntity>()

        // Try to migrate unless DESPAWN-only
        if (config.budgetOverflowStrategy != OverflowStrategy.DESPAWN) {
            for (entity in toHandle) {
                // The target is searched again for each entity. Heat-map counts are adjusted after
                // every successful move, so later entities see the fuller target and may be spread
                // to other chunks.
                val targetChunk = findTargetChunk(level, sourceChunk, heatMap, config)
                val safePos = if (targetChunk != null) findSafeLandingPosition(level, targetChunk, entity) else null

                if (targetChunk != null && safePos != null) {
                    val success = entity.teleportTo(
                        level,
                        safePos.x, safePos.y, safePos.z,
                        emptySet(), entity.yRot, entity.xRot
                    )

                    // A refused teleport leaves the entity in the source chunk, so it is treated
                    // like a missing target.
                    if (success) {
                        // Release AI suppression from source chunk
                        AiSuppression.release(entity)

                        migrated++

                        // Update heat map entity counts
                        heatMap.adjustEntityCount(sourceChunk, -1)
                        heatMap.adjustEntityCount(targetChunk, 1)

                        Logger.debug("Migrated ${entity.pokemon.species.name} Lv${entity.pokemon.level} " +
                                "from [${sourceChunk.x}, ${sourceChunk.z}] to [${targetChunk.x}, ${targetChunk.z}]")
                    } else {
                        failedForDespawn.add(entity)
                    }
                } else {
                    failedForDespawn.add(entity)
                }
            }
        } else {
            // DESPAWN-only: all candidates go to despawn
            failedForDespawn.addAll(toHandle)
        }

        // Batch-remove failed migrations that are not protected from despawn
        var despawned = 0
        // Under MIGRATE, failed entities stay where they are. Under every other strategy they are
        // discarded, unless protected.
        if (config.budgetOverflowStrategy != OverflowStrategy.MIGRATE && failedForDespawn.isNotEmpty()) {
            val toDiscard = failedForDespawn.filter { entity ->
                !EntityProtection.isProtectedFromDespawn(entity, config)
            }

            discardAndDestroy(level, toDiscard)
            despawned = toDiscard.size
            // One bulk adjustment covers all discarded entities. Protected entities stay counted
            // in the source chunk.
            heatMap.adjustEntityCount(sourceChunk, -despawned)
            for (entity in toDiscard) {
                Logger.debug("Despawned ${entity.pokemon.species.name} Lv${entity.pokemon.level} " +
                        "from [${sourceChunk.x}, ${sourceChunk.z}]")
            }
        }

        // Failure also covers the case where every leftover entity was protected from despawn.
        return if (migrated == 0 && despawned == 0) {
            OverflowResult.Failure("Could not find valid targets")
        } else {
            OverflowResult.Success(migrated, despawned)
        }
    }

    /**
     * Batch-discards entities and sends a single remove packet per affected player.
     */
    private fun discardAndDestroy(level: ServerLevel, entities: List<PokemonEntity>) {
        if (entities.isEmpty()) return
        val chunkMap = level.chunkSource.chunkMap
        val removalsByPlayer = HashMap<ServerPlayer, IntArrayList>()

        // Collect IDs + viewers
        for (entity in entities) {
            // Viewer IDs are gathered before any discard, while the removed flag still reflects
            // the earlier state. Entities that were already removed get no packet.
            if (entity.isRemoved) continue
            for (player in chunkMap.getPlayers(entity.chunkPosition(), false)) {
                removalsByPlayer.getOrPut(player) { IntArrayList() }
                    .add(entity.id)
            }
        }

        // Discard all
        for (entity in entities) {
            if (!entity.isRemoved) entity.discard()
        }

        // Send removal packets
        for ((player, ids) in removalsByPlayer) {
            // One packet per player carries every ID, instead of one packet per entity.
            player.connection.send(ClientboundRemoveEntitiesPacket(*ids.toIntArray()))
        }
    }

    /**
     * Finds a suitable target chunk for migration.
     */
    private fun findTargetChunk(
        level: ServerLevel,
        sourceChunk: ChunkPos,
        heatMap: ChunkHeatMap,
        config: ChunkManagerConfig
    ): ChunkPos? {
        val spiral = SpiralChunkSearch(sourceChunk, config.migrationSearchRadius)

        // Collect viable targets instead of taking the first match, then pick the emptiest
        val viableTargets = mutableListOf<Pair<ChunkPos, Int>>() // chunk to entity count

        for (chunk in spiral.asSequence()) {
            // Check if chunk exists and will tick
            if (!level.hasChunk(chunk.x, chunk.z)) continue

            if (!level.isPositionEntityTicking(chunk.worldPosition)) continue

            val heatData = heatMap.getHeatData(chunk) ?: continue

            // Skip unscanned chunks: their entity count is unknown (could already be full)
            if (heatData.lastScanTick == 0L) continue

            // With a max of 20 and 17 entities, there are 3 free slots. That passes when the
            // configured minimum is 3 or less.
            val freeSlots = config.maxEntitiesPerChunk - heatData.entityCount
            if (freeSlots >= config.migrationTargetMinFreeSlots) {
                viableTargets.add(chunk to heatData.entityCount)
            }

            // Early exit after 4 good candidates to bound search time
            if (viableTargets.size >= 4) break
        }

        // Return the target with the fewest entities (emptiest = best)
        return viableTargets.minByOrNull { it.second }?.first
    }

    /**
     * Finds a safe landing position within a chunk.
     */
    private fun findSafeLandingPosition(
        level: ServerLevel,
        chunk: ChunkPos,
        entity: PokemonEntity
    ): Vec3? {
        val rng = ThreadLocalRandom.current()

        // Try random positions within the chunk
        repeat(8) {
            // The offsets 0..15 keep the column inside the target chunk.
            val x = chunk.minBlockX + rng.nextInt(16)
            val z = chunk.minBlockZ + rng.nextInt(16)
            // This returns the first Y above the top motion-blocking non-leaf block, so the entity
            // lands on the surface, not inside canopy.
            val y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)

            // Heights at the build limits mean an empty column or no headroom. These tries are
            // skipped.
            if (y <= level.minBuildHeight || y >= level.maxBuildHeight) return@repeat

            // The block below is checked for lava, and the landing block itself for fire.
            val pos = BlockPos(x, y, z)

            // Check for hazards
            if (level.getFluidState(pos.below()).`is`(FluidTags.LAVA)) return@repeat
            if (level.getBlockState(pos).`is`(BlockTags.FIRE)) return@repeat

            // Check for collision
            val landing = Vec3(x + 0.5, y.toDouble(), z + 0.5)
            // The box is built at the bottom-center of the block, using the entity's current pose.
            val hitbox = entity.getDimensions(entity.pose).makeBoundingBox(landing)

            if (level.noCollision(entity, hitbox)) {
                return landing
            }
        }

        // After 8 failed tries the entity goes to the despawn path.
        return null
    }
}
