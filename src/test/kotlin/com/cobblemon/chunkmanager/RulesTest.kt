/*
 * Calls the mod's parts directly on a server where the mod is not loaded. It covers config
 * clamping and loading, heat classification, round-robin heat scans, the order and caps of budget
 * enforcement, and the MIGRATE and DESPAWN strategies. It also covers how migration checks and
 * picks a target chunk, and which Pokémon may be moved or are protected from despawn. Heat maps
 * are filled by hand through track, so counts and scan state are set rather than measured, while
 * entities come from the stub spawner.
 */
package com.cobblemon.chunkmanager

import com.cobblemon.chunkmanager.budget.ChunkBudgetManager
import com.cobblemon.chunkmanager.config.ChunkManagerConfig
import com.cobblemon.chunkmanager.config.ConfigLoader
import com.cobblemon.chunkmanager.config.OverflowStrategy
import com.cobblemon.chunkmanager.heatmap.ChunkHeatData
import com.cobblemon.chunkmanager.heatmap.ChunkHeatMap
import com.cobblemon.chunkmanager.heatmap.HeatLevel
import com.cobblemon.chunkmanager.migration.EntityMigrationService
import com.cobblemon.chunkmanager.migration.EntityProtection
import com.cobblemon.chunkmanager.migration.OverflowResult
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import java.nio.file.Files
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.block.state.BlockState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The rules the mod rests on, called directly on a server where the mod is not loaded. */
class RulesTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own fresh server and
     * operator.
     */
    private val op = MinecraftServer().run { start(); tick(); addPlayer("Op", 4) }
    private val level = op.serverLevel()
    private val service = EntityMigrationService()
    private val migrate = ChunkManagerConfig(budgetOverflowStrategy = OverflowStrategy.MIGRATE)
    /**
     * This is the failure every blocked MIGRATE in these tests is expected to return, compared by
     * equality.
     */
    private val failure = OverflowResult.Failure("Could not find valid targets")

    /**
     * Spawns at y 64 on the centre column of chunk (cx, cz), so for example (1, 0) gives block
     * (24, 64, 8).
     */
    private fun pokemonIn(cx: Int, cz: Int, setup: Pokemon.() -> Unit = {}) =
        op.spawn(BlockPos(cx * 16 + 8, 64, cz * 16 + 8), setup)!!

    /** A heat map holding the given chunks as loaded; scanned ones get a count and a scan tick. */
    private fun ChunkHeatMap.track(cx: Int, cz: Int, count: Int, scanned: Boolean = true) = apply {
        onChunkLoad(ChunkPos(cx, cz))
        // A scan tick of 0 marks the chunk as never scanned, which migration rejects as a target.
        getHeatData(ChunkPos(cx, cz))!!.apply { entityCount = count; lastScanTick = if (scanned) 1L else 0L }
    }

    private fun fill(cx: Int, y: Int, state: BlockState) {
        // This fills one 16 by 16 layer of chunk (cx, 0), with z from 0 to 15.
        for (x in 0..15) for (z in 0..15) level.setBlock(BlockPos(cx * 16 + x, y, z), state)
    }

    @Test
    fun `config values are clamped into their ranges, and an explicit JSON null restores the default`() {
        // hotThreshold 0 is raised to 1, and warmThreshold 5 is then held at that hot threshold.
        // The decay rate 1.5 is capped at 1.0, the negative bonus is raised to 0, the budget 0 is
        // raised to 1, radius 40 is capped at 16 and -1 is raised to 0.
        val clamped = ChunkManagerConfig(
            hotThreshold = 0, warmThreshold = 5, activityDecayRate = 1.5, battleActivityBonus = -1.0,
            maxEntitiesPerChunk = 0, migrationSearchRadius = 40, playerNearbyChunkRadius = -1
        ).validated()
        val expected = ChunkManagerConfig(
            hotThreshold = 1, warmThreshold = 1, activityDecayRate = 1.0, battleActivityBonus = 0.0,
            maxEntitiesPerChunk = 1, migrationSearchRadius = 16, playerNearbyChunkRadius = 0
        )
        assertEquals(expected, clamped)
        Files.createDirectories(Host.configFile.parent)
        // Explicit nulls for the two strategies load as their defaults rather than null, while the
        // given 7 is kept.
        Files.writeString(Host.configFile, """{"budgetOverflowStrategy": null, "migrationSelectionStrategy": null, "maxEntitiesPerChunk": 7}""")
        assertEquals(ChunkManagerConfig(maxEntitiesPerChunk = 7), ConfigLoader.loadOrCreate())
    }

    @Test
    fun `heat is HOT, WARM or COLD from entity count plus activity, a threshold itself reaching that level`() {
        // The score is count plus activity, with warm at 6 and hot at 12. So 0 + 5.99 stays COLD,
        // 6 + 0 is exactly WARM, 3 + 8.99 = 11.99 is still WARM, and 10 + 2 = 12 is exactly HOT.
        val heat = listOf(0 to 5.99, 6 to 0.0, 3 to 8.99, 10 to 2.0).map { (count, activity) ->
            ChunkHeatData(ChunkPos(0, 0), count, activity).classify(6, 12)
        }
        assertEquals(listOf(HeatLevel.COLD, HeatLevel.WARM, HeatLevel.WARM, HeatLevel.HOT), heat)
    }

    @Test
    fun `scans go round robin in capped slices, one cycle per interval, decaying, and skip chunks unloaded since`() {
        val map = ChunkHeatMap(ChunkManagerConfig(maxChunkScansPerTick = 2, heatmapScanInterval = 5, activityDecayRate = 0.5))
        for (cx in 1..5) map.track(cx, 0, 0).getHeatData(ChunkPos(cx, 0))!!.activityScore = 8.0
        val scores = { map.getAllLoadedData().map { it.activityScore }.sorted() }
        for (tick in 1..5L) map.tickScan(level, tick)
        // A decay of 0.5 halves 8.0 on each scan. By tick 5 every chunk has been scanned exactly
        // once, at most two per tick, and none twice within the interval.
        assertEquals(List(5) { 4.0 }, scores())
        map.tickScan(level, 6)
        // Tick 6 opens the next cycle, and its first two chunks drop to 2.0.
        assertEquals(listOf(2.0, 2.0, 4.0, 4.0, 4.0), scores())
        val pending = map.getAllLoadedData().first { it.activityScore == 4.0 }.pos
        // This unloads a chunk still waiting in the current cycle. Ticks 7 and 8 finish the cycle
        // without it, and its data is gone.
        map.onChunkUnload(pending)
        map.tickScan(level, 7)
        map.tickScan(level, 8)
        assertNull(map.getHeatData(pending))
        assertEquals(List(4) { 2.0 }, scores())
    }

    @Test
    fun `enforcement handles the worst chunk first and caps each chunk's handling per pass`() {
        val config = ChunkManagerConfig(maxEntitiesPerChunk = 5, maxMigrationsPerPass = 2, migrationTargetMinFreeSlots = 1)
        val small = List(6) { pokemonIn(-1, 0) }
        val worst = List(8) { pokemonIn(1, 0) }
        repeat(4) { pokemonIn(0, 0) }
        val map = ChunkHeatMap(config).track(-1, 0, 6).track(1, 0, 8).track(0, 0, 4)
        // Chunk (1, 0) is 3 over and (-1, 0) is 1 over. Chunk (0, 0) at 4 of 5 has exactly one
        // free slot, which the worst chunk, handled first, fills with its first Pokémon.
        ChunkBudgetManager(config).enforce(level, map, service)
        assertEquals(listOf(worst[0]), (small + worst).filter { !it.isRemoved && it.chunkPosition() == ChunkPos(0, 0) })
        // For each group, this counts those no longer in the chunk of its last member or removed:
        // 1 of the 6, and 2 of the 8 despite 3 over, capped by maxMigrationsPerPass.
        assertEquals(listOf(1, 2), listOf(small, worst).map { group -> group.count { it.chunkPosition() != group.last().chunkPosition() || it.isRemoved } })
    }

    @Test
    fun `MIGRATE keeps what can't move, DESPAWN discards despite room nearby, NEWEST_SPAWN takes the youngest`() {
        val old = pokemonIn(0, 0)
        op.server.tick()
        val young = pokemonIn(0, 0)
        // No other chunk is tracked, so MIGRATE finds no target and removes nothing.
        assertEquals(failure, service.handleOverflow(level, ChunkPos(0, 0), 1, ChunkHeatMap(migrate).track(0, 0, 2), migrate))
        assertFalse(old.isRemoved || young.isRemoved)
        val despawn = ChunkManagerConfig(budgetOverflowStrategy = OverflowStrategy.DESPAWN)
        val map = ChunkHeatMap(despawn).track(0, 0, 2).track(1, 0, 0)
        // Success(0, 1) means nothing migrated and one despawned, even though (1, 0) is empty. The
        // one spawned a tick later is the one discarded.
        assertEquals(OverflowResult.Success(0, 1), service.handleOverflow(level, ChunkPos(0, 0), 1, map, despawn))
        assertEquals(listOf(false, true), listOf(old, young).map { it.isRemoved })
    }

    @Test
    fun `migration skips unscanned, not ticking and too full chunks, and takes the emptiest`() {
        val pokemon = pokemonIn(3, 0)
        // (4, 0) lies on the edge of the player's view: loaded but not ticking entities.
        val map = ChunkHeatMap(migrate).track(3, 0, 1).track(4, 0, 0).track(2, 0, 0, scanned = false).track(3, 1, 14)
        // Every candidate is ruled out: (4, 0) is not ticking, (2, 0) was never scanned, and (3,
        // 1) at 14 of the default 16 leaves too few free slots.
        assertEquals(failure, service.handleOverflow(level, ChunkPos(3, 0), 1, map, migrate))
        assertEquals(ChunkPos(3, 0), pokemon.chunkPosition())
        map.track(2, 1, 2).track(3, -1, 1)
        // Of the two new candidates, (3, -1) with 1 entity is emptier than (2, 1) with 2, so it is
        // chosen.
        assertEquals(OverflowResult.Success(1, 0), service.handleOverflow(level, ChunkPos(3, 0), 1, map, migrate))
        assertEquals(ChunkPos(3, -1), pokemon.chunkPosition())
    }

    @Test
    fun `migrants never land above lava, in fire or inside a block`() {
        val pokemon = pokemonIn(0, 0)
        val map = ChunkHeatMap(migrate).track(0, 0, 1).track(1, 0, 0)
        // Each hazard fills chunk (1, 0), the only target, either on the layer a migrant would
        // stand on (lava at 63) or where it would stand (fire and leaves at 64). It is cleared
        // before the next hazard is tried.
        for ((y, hazard, cleared) in listOf(Triple(63, BlockState.LAVA, BlockState.STONE), Triple(64, BlockState.FIRE, BlockState.AIR), Triple(64, BlockState.LEAVES, BlockState.AIR))) {
            fill(1, y, hazard)
            assertEquals(failure, service.handleOverflow(level, ChunkPos(0, 0), 1, map, migrate), hazard.name)
            fill(1, y, cleared)
        }
        // With every hazard cleared, the same move into (1, 0) succeeds.
        assertEquals(OverflowResult.Success(1, 0), service.handleOverflow(level, ChunkPos(0, 0), 1, map, migrate))
        assertEquals(ChunkPos(1, 0), pokemon.chunkPosition())
    }

    @Test
    fun `only wild, idle, free Pokémon are movable, and the protected kinds are kept from despawn`() {
        // There are seven ways to make a Pokémon unmovable: owned, in battle, busy, persistent,
        // leashed, carrying a rider, or riding another. The empty setup last is the only movable
        // case.
        val unmovable = listOf<PokemonEntity.() -> Unit>(
            { pokemon.isWild = false }, { battleId = UUID.randomUUID() }, { isBusy = true },
            { isPersistenceRequired = true }, { isLeashed = true }, { pokemonIn(0, 0).startRiding(this) },
            { startRiding(pokemonIn(0, 0)) }, {}
        )
        assertEquals(List(7) { false } + true, unmovable.map { EntityProtection.isMovable(pokemonIn(0, 0).apply(it)) })

        val kinds = listOf<Pokemon.() -> Unit>({ shiny = true }, { isAlpha = true }, { isLegendary = true }, { isMythical = true }, { isUltraBeast = true }, {})
        val off = ChunkManagerConfig(protectShiny = false, protectAlpha = false, protectLegendary = false, protectMythical = false, protectUltraBeast = false)
        // Under the default config each of the five kinds is protected from despawn and a plain
        // Pokémon is not; with every flag off, none is.
        assertEquals(List(5) { true } + false, kinds.map { EntityProtection.isProtectedFromDespawn(pokemonIn(0, 0, it), ChunkManagerConfig()) })
        assertEquals(List(6) { false }, kinds.map { EntityProtection.isProtectedFromDespawn(pokemonIn(0, 0, it), off) })
    }
}
