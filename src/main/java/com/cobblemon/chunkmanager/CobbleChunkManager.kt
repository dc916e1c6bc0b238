/*
 * Connects NeoForge server, chunk, entity, tick and command events, plus a Cobblemon spawn hook,
 * to per-dimension state that is keyed by dimension id. Each dimension has its own heat map,
 * budget manager and tick scheduler. Chunk load and unload events feed the heat map, and the spawn
 * hook reads and increments its entity counts. Each server tick scans every heat map, enforces
 * budgets at a set interval and, while AI is managed here, applies the tick policy. initialize
 * must run before any event arrives, because config is lateinit and every state is built from it.
 */
package com.cobblemon.chunkmanager

import com.cobblemon.chunkmanager.budget.ChunkBudgetManager
import com.cobblemon.chunkmanager.commands.ChunkManagerCommands
import com.cobblemon.chunkmanager.compat.CobbleOptimizerCompat
import com.cobblemon.chunkmanager.config.ChunkManagerConfig
import com.cobblemon.chunkmanager.config.ConfigLoader
import com.cobblemon.chunkmanager.heatmap.ChunkHeatMap
import com.cobblemon.chunkmanager.migration.EntityMigrationService
import com.cobblemon.chunkmanager.tick.AiSuppression
import com.cobblemon.chunkmanager.tick.TickScheduler
import com.cobblemon.chunkmanager.util.Logger
import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.chunk.LevelChunk
import net.neoforged.fml.ModList
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.level.ChunkEvent
import net.neoforged.neoforge.event.server.ServerStartedEvent
import net.neoforged.neoforge.event.server.ServerStoppedEvent
import net.neoforged.neoforge.event.server.ServerStoppingEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent

/**
 * CobbleChunkManager — NeoForge entry point.
 *
 * Initializes all life cycle hooks and wires the subsystems together:
 * - Heat-map tracking (chunk load/unload, Cobblemon spawn events)
 * - Per-level tick scheduler (entity AI suppression)
 * - Budget enforcement (periodic checks)
 * - Entity migration service
 *
 * Supports multiple dimensions via per-level state isolation.
 */
object CobbleChunkManager {
    const val MOD_ID = "cobble_chunk_manager"

    /**
     * Entries are created lazily by stateFor and all dropped when the server stops, so a later
     * start in the same process begins empty.
     */
    private val levels = mutableMapOf<String, LevelState>()
    lateinit var config: ChunkManagerConfig
        private set
    val migrationService = EntityMigrationService()
    /**
     * This counter is not reset on stop, so it keeps counting across server restarts; it drives
     * the heat-map scan and the budget interval check.
     */
    private var tickCounter = 0L

    // Whether AI was managed on the previous tick; used to release suppression when control passes to CobbleOptimizer
    private var aiWasManaged = false

    /**
     * This is re-evaluated on every read, so reloading config can flip it while the server runs.
     */
    private val managesAi: Boolean
        get() = !CobbleOptimizerCompat.isLoaded || !config.deferAiToCobbleOptimizer

    /**
     * The heat map and budget manager take the config current at creation, and reloadConfig pushes
     * later values to them; the tick scheduler takes no config.
     */
    private class LevelState(config: ChunkManagerConfig) {
        val heatMap = ChunkHeatMap(config)
        val budgetManager = ChunkBudgetManager(config)
        val tickScheduler = TickScheduler()
    }

    fun initialize() {
        // This must come before anything that reads config, including managesAi in the log message
        // below and every stateFor call.
        config = ConfigLoader.loadOrCreate()
        val version = ModList.get()
            .getModContainerById(MOD_ID)
            .map { it.modInfo.version.toString() }
            .orElse("?")
        Logger.info("CobbleChunkManager v$version loading...")

        if (CobbleOptimizerCompat.isLoaded) {
            Logger.info(
                "CobbleOptimizer detected: " + if (managesAi)
                    "COLD-chunk AI freezing stays on (deferAiToCobbleOptimizer = false)"
                else
                    "COLD-chunk AI freezing is left to CobbleOptimizer"
            )
        }

        // Server lifecycle
        NeoForge.EVENT_BUS.addListener(::onServerStarted)
        NeoForge.EVENT_BUS.addListener(::onServerStopping)
        NeoForge.EVENT_BUS.addListener(::onServerStopped)

        // Chunk lifecycle
        NeoForge.EVENT_BUS.addListener(::onChunkLoad)
        NeoForge.EVENT_BUS.addListener(::onChunkUnload)

        // Entity tracking
        NeoForge.EVENT_BUS.addListener(::onEntityJoinLevel)

        // Server tick — budget enforcement and AI tick policy
        NeoForge.EVENT_BUS.addListener(::onServerTick)

        // Spawn budgets — block new entities when chunk is full
        CobblemonEvents.POKEMON_ENTITY_SPAWN.subscribe(Priority.LOWEST) { event ->
            if (event.isCanceled) return@subscribe
            // The hook subscribes at LOWEST priority, so other listeners have already had their
            // chance to cancel, and those spawns are skipped above.
            try {
                val level = event.spawnablePosition.world as? ServerLevel ?: return@subscribe
                val chunkPos = ChunkPos(event.spawnablePosition.position)
                val map = heatMapFor(level)
                // With maxEntitiesPerChunk 8, a count of 8 cancels the spawn; a count of 7 is
                // raised to 8 here, before the entity exists.
                if (map.getEntityCount(chunkPos) >= config.maxEntitiesPerChunk) {
                    event.cancel()
                } else {
                    map.adjustEntityCount(chunkPos, 1)
                }
            } catch (e: Exception) {
                // A failure cancels the spawn instead of letting it bypass the per-chunk limit.
                Logger.debug("Spawn check failed, cancelling spawn for safety: ${e.message}")
                event.cancel()
            }
        }

        // Commands
        NeoForge.EVENT_BUS.addListener(::onRegisterCommands)

        Logger.info("CobbleChunkManager initialized successfully!")
    }

    private fun onServerStarted(event: ServerStartedEvent) {
        for (level in event.server.allLevels) {
            // This creates state for every dimension up front; stateFor would otherwise create
            // each one on first use.
            stateFor(level)
        }
        Logger.info("Initialized for ${event.server.allLevels.count()} levels")
    }

    private fun onServerStopping(event: ServerStoppingEvent) {
        for (level in event.server.allLevels) {
            // Suppression is released while the levels and their entities still exist, before the
            // stopped event arrives.
            AiSuppression.releaseAll(level)
        }
    }

    private fun onServerStopped(event: ServerStoppedEvent) {
        levels.clear()
        // Resetting this flag keeps the next server start from seeing a false hand-off on its
        // first tick.
        aiWasManaged = false
        Logger.info("Shutdown complete")
    }

    private fun onChunkLoad(event: ChunkEvent.Load) {
        val level = event.level as? ServerLevel ?: return
        // Only full LevelChunk instances are tracked; other chunk kinds passing through these
        // events are ignored.
        if (event.chunk !is LevelChunk) return
        stateFor(level).heatMap.onChunkLoad(event.chunk.pos)
    }

    private fun onChunkUnload(event: ChunkEvent.Unload) {
        val level = event.level as? ServerLevel ?: return
        if (event.chunk !is LevelChunk) return
        val state = stateFor(level)
        state.heatMap.onChunkUnload(event.chunk.pos)
        // Scheduler entries are keyed by the packed long form of the ChunkPos.
        state.tickScheduler.clearChunk(event.chunk.pos.toLong())
    }

    private fun onEntityJoinLevel(event: EntityJoinLevelEvent) {
        if (event.level !is ServerLevel) return
        val entity = event.entity
        // Every Mob joining a server level has its suppression released, so no frozen state
        // carries in; the tick policy can apply it again later.
        if (entity is Mob) AiSuppression.release(entity)
    }

    private fun onServerTick(event: ServerTickEvent.Post) {
        val server = event.server
        tickCounter += 1
        val manageAi = managesAi

        // AI management was just handed off: undo all suppression and scheduled state
        if (aiWasManaged && !manageAi) {
            for (level in server.allLevels) {
                AiSuppression.releaseAll(level)
            }
            for (state in levels.values) {
                state.tickScheduler.clear()
            }
        }
        // The flag is stored for the next tick, so the cleanup above runs only on the tick where
        // management turns from on to off.
        aiWasManaged = manageAi

        for (level in server.allLevels) {
            val state = stateFor(level)

            // Heat-map scan every tick
            state.heatMap.tickScan(level, tickCounter)

            // Enforce budgets periodically
            if (tickCounter % config.budgetEnforcementInterval == 0L) {
                state.budgetManager.enforce(level, state.heatMap, migrationService)
            }

            // Apply per-chunk tick policy while AI is managed here
            if (manageAi) {
                // While CobbleOptimizer holds AI control, this is skipped and the scheduler stays
                // cleared.
                state.tickScheduler.applyTickPolicy(level, state.heatMap, tickCounter)
            }
        }
    }

    private fun onRegisterCommands(event: RegisterCommandsEvent) {
        ChunkManagerCommands.register(event.dispatcher)
    }

    /**
     * This is also called from the spawn hook and creates the level's state if it does not exist
     * yet.
     */
    fun heatMapFor(level: ServerLevel): ChunkHeatMap = stateFor(level).heatMap

    /**
     * States that already exist get the new values pushed to them; states created later pick up
     * the new config in stateFor.
     */
    fun reloadConfig() {
        config = ConfigLoader.loadOrCreate()
        for (state in levels.values) {
            state.heatMap.updateConfig(config)
            state.budgetManager.updateConfig(config)
        }
        Logger.info("Config reloaded")
    }

    /**
     * This keeps one state per dimension: repeated calls for the same level return the same
     * instance.
     */
    private fun stateFor(level: ServerLevel): LevelState =
        levels.getOrPut(levelKey(level)) { LevelState(config) }

    /**
     * This produces the dimension's resource location as text, for example "minecraft:overworld".
     */
    private fun levelKey(level: ServerLevel): String = level.dimension().location().toString()
}
