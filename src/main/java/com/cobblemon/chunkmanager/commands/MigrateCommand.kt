/*
 * Registers an operator-only `/ccm migrate` command that checks the player's current chunk against
 * the configured per-chunk entity budget. When the count is over budget, the surplus goes to the
 * migration service together with the level's heat map and the global config. The service's
 * OverflowResult is then reported in chat.
 */
package com.cobblemon.chunkmanager.commands

import com.cobblemon.chunkmanager.CobbleChunkManager
import com.cobblemon.chunkmanager.migration.OverflowResult
import com.mojang.brigadier.CommandDispatcher
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.minecraft.world.level.ChunkPos

object MigrateCommand {

    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        dispatcher.register(
            Commands.literal("ccm")
                .then(
                    Commands.literal("migrate")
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

        val pos = ChunkPos(player.blockPosition())
        val count = heatMap.getEntityCount(pos)
        // For example, 30 entities with a budget of 20 gives an excess of 10, while zero or a
        // negative value means nothing needs handling.
        val excess = count - config.maxEntitiesPerChunk

        if (excess <= 0) {
            source.sendSuccess(
                { Component.literal("§aChunk [${pos.x}, ${pos.z}] is within budget ($count/${config.maxEntitiesPerChunk}).") },
                false
            )
            return 1
        }

        source.sendSuccess(
            { Component.literal("§eHandling $excess excess entities from [${pos.x}, ${pos.z}] (${config.budgetOverflowStrategy})...") },
            false
        )

        // The configured budgetOverflowStrategy, shown in the preceding message, is applied inside
        // the service.
        val result = CobbleChunkManager.migrationService.handleOverflow(
            level,
            pos,
            excess,
            heatMap,
            config
        )

        when (result) {
            is OverflowResult.Success -> source.sendSuccess(
                {
                    // Only non-zero counts are listed, so if both are zero the message ends right
                    // after "Done:".
                    val parts = mutableListOf<String>()
                    if (result.migrated > 0) parts.add("§amigrated ${result.migrated}")
                    if (result.despawned > 0) parts.add("§cdespawned ${result.despawned}")
                    Component.literal("§aDone: ${parts.joinToString("§a, ")}")
                },
                true
            )
            is OverflowResult.Failure -> source.sendSuccess(
                { Component.literal("§cFailed: ${result.reason}") },
                false
            )
        }

        // The command reports 1 whether the overflow handling succeeded or failed.
        return 1
    }
}
