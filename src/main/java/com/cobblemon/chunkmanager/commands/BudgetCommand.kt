/*
 * Registers an operator-only /ccm budget subcommand that reports entity load across the tracked
 * chunks of the caller's level, without changing anything. One snapshot list from the level's heat
 * map feeds the chunk total, the entity sum and the over-budget set. Lines go only to the caller,
 * since the false flag keeps them from being broadcast to other operators.
 */
package com.cobblemon.chunkmanager.commands

import com.cobblemon.chunkmanager.CobbleChunkManager
import com.mojang.brigadier.CommandDispatcher
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component

/**
 * /ccm budget — Shows entity budget overview for the loaded chunks of the player's level.
 * Displays the per-chunk budget and the worst chunks that are over budget.
 */
object BudgetCommand {

    /**
     * Permission level 2 limits this to operators; the shared ccm literal is merged by Brigadier
     * with the same-named nodes from the other commands instead of replacing them.
     */
    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        dispatcher.register(
            Commands.literal("ccm")
                .then(Commands.literal("budget")
                    .requires { it.hasPermission(2) }
                    .executes { ctx -> execute(ctx.source) }
                )
        )
    }

    private fun execute(source: CommandSourceStack): Int {
        // Throws a command exception for non-player sources such as the console.
        val player = source.playerOrException
        val level = player.serverLevel()
        val heatMap = CobbleChunkManager.heatMapFor(level)
        val config = CobbleChunkManager.config

        val allData = heatMap.getAllLoadedData()
        // Uses the same strict greater-than test as ChunkBudgetManager, so a chunk holding exactly
        // the budget is not listed.
        val overBudget = allData.filter { it.entityCount > config.maxEntitiesPerChunk }
        val totalEntities = allData.sumOf { it.entityCount }
        val totalChunks = allData.size

        source.sendSuccess({ Component.literal("§e--- Chunk Budget Overview ---") }, false)
        source.sendSuccess({ Component.literal("§7Budget per chunk: §f${config.maxEntitiesPerChunk}") }, false)
        source.sendSuccess({ Component.literal("§7Loaded chunks: §f$totalChunks") }, false)
        source.sendSuccess({ Component.literal("§7Total entities: §f$totalEntities") }, false)
        source.sendSuccess({ Component.literal("§7Chunks over budget: §c${overBudget.size}") }, false)

        if (overBudget.isNotEmpty()) {
            source.sendSuccess({ Component.literal("§e--- Over-budget Chunks ---") }, false)
            // With one budget for every chunk, sorting by raw count matches sorting by excess;
            // only the ten worst are shown. Example: a budget of 50 and a count of 63 prints 63/50
            // (+13).
            for (data in overBudget.sortedByDescending { it.entityCount }.take(10)) {
                val excess = data.entityCount - config.maxEntitiesPerChunk
                source.sendSuccess(
                    { Component.literal("§c  [${data.pos.x}, ${data.pos.z}]: ${data.entityCount}/${config.maxEntitiesPerChunk} (+$excess)") },
                    false
                )
            }
        }

        return 1
    }
}
