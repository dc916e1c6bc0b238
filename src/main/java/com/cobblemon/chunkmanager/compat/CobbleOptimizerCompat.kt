package com.cobblemon.chunkmanager.compat

import com.cobblemon.chunkmanager.util.Logger
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.neoforged.fml.ModList

/**
 * Soft integration with CobbleOptimizer (`cobbleoptimizer`). Every call into it goes through
 * reflection, so this object behaves like a no-op when CobbleOptimizer isn't installed.
 */
object CobbleOptimizerCompat {

    const val MOD_ID = "cobbleoptimizer"

    val isLoaded: Boolean by lazy { ModList.get().isLoaded(MOD_ID) }

    /** Null when CobbleOptimizer isn't installed or its real classes couldn't be resolved. */
    private val isProtectedHandle: ((PokemonEntity) -> Boolean)? by lazy { resolveIsProtected() }

    /**
     * Warns on the first failing call only, since the check may run per entity and would otherwise
     * flood the log.
     */
    private var callFailureLogged = false

    /**
     * Whether CobbleOptimizer's batch-despawn logic would spare [entity] under its current config.
     * Null means CobbleOptimizer isn't installed, its API couldn't be resolved, or the check failed.
     */
    fun isProtectedFromDespawn(entity: PokemonEntity): Boolean? {
        val handle = isProtectedHandle ?: return null
        return try {
            handle(entity)
        } catch (throwable: Throwable) {
            if (!callFailureLogged) {
                callFailureLogged = true
                Logger.warn("CobbleOptimizer despawn protection check failed, ignoring it: " +
                    "${throwable.javaClass.simpleName}: ${throwable.message}")
            }
            null
        }
    }

    private fun resolveIsProtected(): ((PokemonEntity) -> Boolean)? {
        // Checked first so no CobbleOptimizer class is looked up when the mod is absent.
        if (!isLoaded) return null
        return try {
            val configManagerClass = Class.forName("com.cobbleoptimizer.config.ConfigManager")
            // Kotlin objects expose their singleton as a static INSTANCE field, so get takes null.
            val configManager = configManagerClass.getField("INSTANCE").get(null)
            val getConfig = configManagerClass.getMethod("getConfig")
            val getBatchDespawn = Class.forName("com.cobbleoptimizer.config.CobbleOptimizerConfig")
                .getMethod("getBatchDespawn")
            val batchDespawnConfigClass = Class.forName("com.cobbleoptimizer.config.BatchDespawnConfig")
            val despawnPriorityClass = Class.forName("com.cobbleoptimizer.feature.despawn.DespawnPriority")
            val despawnPriority = despawnPriorityClass.getField("INSTANCE").get(null)
            val isProtected = despawnPriorityClass.getMethod(
                "isProtected", PokemonEntity::class.java, batchDespawnConfigClass
            )
            // Config and batch-despawn settings are read on every call rather than captured here,
            // so a config reload takes effect without resolving again.
            val handle: (PokemonEntity) -> Boolean = { entity: PokemonEntity ->
                val config = getConfig.invoke(configManager)
                val batchDespawn = getBatchDespawn.invoke(config)
                isProtected.invoke(despawnPriority, entity, batchDespawn) as Boolean
            }
            handle
        } catch (throwable: Throwable) {
            Logger.warn("CobbleOptimizer is installed but its despawn protection API was not found (" +
                "${throwable.javaClass.simpleName}: ${throwable.message}); " +
                "only ChunkManager's own protection rules apply")
            null
        }
    }
}
