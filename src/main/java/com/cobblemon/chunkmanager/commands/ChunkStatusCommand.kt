/*
 * Registers an operator-only /ccm status subcommand that reports the heat-map record for the chunk
 * the calling player stands in. It maps the player's block position to a chunk, looks up that
 * chunk's data and heat level, and sends the lines to the caller only. If the chunk has no record,
 * only the header and a notice are shown, and the command still reports success.
 */
package com.cobblemon.chunkmanager.commands

import com.cobblemon.chunkmanager.CobbleChunkManager
import com.mojang.brigadier.CommandDispatcher
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.minecraft.world.level.ChunkPos

/**
 * /ccm status — Shows detailed status of the player's current chunk.
 * Displays heat level, entity count against the budget, activity and
 * composite scores, players present and active battles.
 */
object ChunkStatusCommand {

    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        dispatcher.register(
            Commands.literal("ccm")
                .then(Commands.literal("status")
                    .requires { it.hasPermission(2) }
                    .executes { ctx -> execute(ctx.source) }
                )
        )
    }

    private fun execute(source: CommandSourceStack): Int {
        val player = source.playerOrException
        val level = player.serverLevel()
        val heatMap = CobbleChunkManager.heatMapFor(level)
        val config = CobbleChunkManager.config

        val pos = player.blockPosition()
        // The chunk comes from the block position, 16 blocks per chunk with floor division: block
        // x 37 gives chunk 2 and block x -1 gives chunk -1.
        val chunkPos = ChunkPos(pos)
        val data = heatMap.getHeatData(chunkPos)
        val heatLevel = heatMap.getHeatLevel(chunkPos)

        source.sendSuccess({ Component.literal("§e--- Chunk Status [${chunkPos.x}, ${chunkPos.z}] ---") }, false)

        // A missing record returns early, so every line below can use data without null checks.
        if (data == null) {
            source.sendSuccess({ Component.literal("§7No data available for this chunk.") }, false)
            return 1
        }

        source.sendSuccess({ Component.literal("§7Heat Level: ${heatLevel.formatted()}") }, false)
        source.sendSuccess({ Component.literal("§7Entities: §f${data.entityCount} §7/ §f${config.maxEntitiesPerChunk} §7(budget)") }, false)
        // String.format uses the default locale, so the decimal separator may be a comma on some
        // servers.
        source.sendSuccess({ Component.literal("§7Activity Score: §f${String.format("%.2f", data.activityScore)}") }, false)
        source.sendSuccess({ Component.literal("§7Composite Score: §f${String.format("%.2f", data.compositeScore())}") }, false)
        source.sendSuccess({ Component.literal("§7Players Present: §f${data.playersPresent}") }, false)
        source.sendSuccess({ Component.literal("§7Active Battles: §f${data.activeBattles}") }, false)

        // The warning appears only for a positive difference. Example: 58 entities against a
        // budget of 50 prints "OVER BUDGET by 8", while a count of 50 prints nothing.
        val overBudget = data.entityCount - config.maxEntitiesPerChunk
        if (overBudget > 0) {
            source.sendSuccess({ Component.literal("§cOVER BUDGET by $overBudget entities!") }, false)
        }

        return 1
    }
}
