// Stand-in for Minecraft's ServerLevel and its chunk source: the players and entities of one
// dimension, and the chunks loaded around the players; an unloading chunk's entities leave the level
// and come back, as they were, when it loads again.
package net.minecraft.server.level

import java.util.function.Predicate
import kotlin.math.abs
import kotlin.math.max
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceKey
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.phys.AABB
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.level.ChunkEvent

class ServerLevel(val server: MinecraftServer, private val dimension: ResourceKey<Level>) : Level() {
    private val players = ArrayList<ServerPlayer>()
    private val entities = LinkedHashSet<Entity>()
    private val unloadedEntities = HashMap<Long, List<Entity>>()
    private val chunks = LinkedHashMap<Long, LevelChunk>()
    val chunkSource = ServerChunkCache(ChunkMap(this))

    /** A copy, so that callers may discard or move entities while they walk it. */
    val allEntities: Iterable<Entity> get() = players + entities

    fun dimension() = dimension
    fun players(): List<ServerPlayer> = players
    fun hasChunk(x: Int, z: Int) = ChunkPos.asLong(x, z) in chunks

    fun <T : Entity> getEntitiesOfClass(type: Class<T>, box: AABB, filter: Predicate<in T>): List<T> =
        allEntities.filter { type.isInstance(it) && it.boundingBox.intersects(box) }.map(type::cast).filter(filter::test)

    /** Loaded chunks within a player's view distance tick entities; those on its edge do not. */
    fun isPositionEntityTicking(pos: BlockPos): Boolean {
        val chunk = ChunkPos(pos)
        return hasChunk(chunk.x, chunk.z) && players.any { distance(it, chunk) < server.viewDistance }
    }

    /** Chunks between a player's chunk and [chunk], the larger of the x and z distances. */
    fun distance(player: ServerPlayer, chunk: ChunkPos): Int {
        val own = player.chunkPosition()
        return max(abs(own.x - chunk.x), abs(own.z - chunk.z))
    }

    /** Adds a new entity; one in an unloaded chunk joins when that chunk loads. */
    fun addFreshEntity(entity: Entity): Boolean {
        entity.level = this
        val key = entity.chunkPosition().toLong()
        if (key in chunks) join(entity) else unloadedEntities[key] = unloadedEntities[key].orEmpty() + entity
        return true
    }

    fun removeEntity(entity: Entity) {
        entities -= entity
    }

    fun addPlayer(player: ServerPlayer) {
        player.level = this
        players += player
        updateChunks()
        NeoForge.EVENT_BUS.post(EntityJoinLevelEvent(player, this))
    }

    /** Loads every chunk within view distance of a player and unloads the others. */
    fun updateChunks() {
        val radius = server.viewDistance
        val wanted = LinkedHashSet<Long>()
        for (player in players) {
            val centre = player.chunkPosition()
            for (dx in -radius..radius) for (dz in -radius..radius) wanted += ChunkPos.asLong(centre.x + dx, centre.z + dz)
        }
        for (key in chunks.keys - wanted) {
            NeoForge.EVENT_BUS.post(ChunkEvent.Unload(chunks.getValue(key)))
            val leaving = entities.filter { it.chunkPosition().toLong() == key }
            entities -= leaving.toSet()
            unloadedEntities[key] = leaving
            chunks.remove(key)
        }
        for (key in wanted - chunks.keys) {
            val chunk = LevelChunk(this, ChunkPos(key))
            chunks[key] = chunk
            NeoForge.EVENT_BUS.post(ChunkEvent.Load(chunk))
            unloadedEntities.remove(key)?.forEach(::join)
        }
    }

    fun tick() {
        for (entity in allEntities) if (isPositionEntityTicking(entity.blockPosition())) entity.tickCount++
    }

    private fun join(entity: Entity) {
        entities += entity
        NeoForge.EVENT_BUS.post(EntityJoinLevelEvent(entity, this))
    }
}

class ServerChunkCache(val chunkMap: ChunkMap)

class ChunkMap(private val level: ServerLevel) {
    /** The players whose view distance covers [chunk]; only those on its edge when [boundaryOnly]. */
    fun getPlayers(chunk: ChunkPos, boundaryOnly: Boolean): List<ServerPlayer> = level.players().filter {
        val distance = level.distance(it, chunk)
        if (boundaryOnly) distance == level.server.viewDistance else distance <= level.server.viewDistance
    }
}
