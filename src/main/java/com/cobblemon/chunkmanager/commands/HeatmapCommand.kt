/*
 * Registers an operator-only `/ccm heatmap [radius]` command that prints a square grid of chunk
 * entity counts centred on the calling player, with each cell coloured by its heat level, and then
 * one summary line. Execution takes the heat map for the player's level from CobbleChunkManager,
 * sends one chat line per row of chunks, and finally totals over all data that heat map has
 * loaded.
 */
package com.cobblemon.chunkmanager.commands

import com.cobblemon.chunkmanager.CobbleChunkManager
import com.cobblemon.chunkmanager.heatmap.HeatLevel
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.minecraft.world.level.ChunkPos

object HeatmapCommand {

    /**
     * Both the argument node and the bare literal require permission level 2, and the bare form
     * defaults the radius to 3; Brigadier merges this `ccm` literal with those registered by the
     * other command objects.
     */
    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        dispatcher.register(
            Commands.literal("ccm")
                .then(
                    Commands.literal("heatmap")
                        .then(
                            Commands.argument("radius", IntegerArgumentType.integer(1, 8))
                                .requires { it.hasPermission(2) }
                                .executes { ctx ->
                                    val radius = IntegerArgumentType.getInteger(ctx, "radius")
                                    execute(ctx.source, radius)
                                }
                        )
                        .requires { it.hasPermission(2) }
                        .executes { ctx -> execute(ctx.source, 3) }
                )
        )
    }

    private fun execute(source: CommandSourceStack, radius: Int): Int {
        // Throws when the source is not a player, so the console cannot run this.
        val player = source.playerOrException
        val level = player.serverLevel()
        val heatMap = CobbleChunkManager.heatMapFor(level)
        val playerChunk = ChunkPos(player.blockPosition())

        source.sendSuccess(
            { Component.literal("§e--- Chunk Heatmap (radius $radius) ---") },
            false
        )

        // Rows step along z and cells along x; radius 3 gives 7 rows of 7 chunks, 49 lookups in
        // all.
        for (dz in -radius..radius) {
            val sb = StringBuilder()
            for (dx in -radius..radius) {
                val pos = ChunkPos(playerChunk.x + dx, playerChunk.z + dz)
                val heatLevel = heatMap.getHeatLevel(pos)
                val count = heatMap.getEntityCount(pos)
                val isPlayer = (dx == 0 && dz == 0)
                // The centre chunk is marked with an asterisk, e.g. `[*12]`, so the player can
                // find their own position.
                val marker = if (isPlayer) "[*${count}]" else "[${count}]"
                sb.append(heatLevel.coloredText(marker))
            }
            source.sendSuccess({ Component.literal(sb.toString()) }, false)
        }

        // Totals cover every loaded chunk the heat map tracks, not just the grid, using the heat
        // map's own thresholds; the collection is walked three times.
        val hotCount = heatMap.getAllLoadedData().count {
            it.classify(heatMap.config.warmThreshold, heatMap.config.hotThreshold) == HeatLevel.HOT
        }
        val warmCount = heatMap.getAllLoadedData().count {
            it.classify(heatMap.config.warmThreshold, heatMap.config.hotThreshold) == HeatLevel.WARM
        }
        val totalEntities = heatMap.getAllLoadedData().sumOf { it.entityCount }

        source.sendSuccess(
            {
                Component.literal(
                    "§7Total: §f${totalEntities} §7entities | " +
                            "§c${hotCount} HOT §7| §6${warmCount} WARM"
                )
            },
            false
        )

        return 1
    }
}
