/*
 * Registers an operator-only `/ccm unfreeze` command that sums the releases from
 * AiSuppression.releaseIncludingLegacy across the server's levels, broadcasts the total, and uses
 * it as the command result.
 */
package com.cobblemon.chunkmanager.commands

import com.cobblemon.chunkmanager.tick.AiSuppression
import com.mojang.brigadier.CommandDispatcher
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component

/**
 * `/ccm unfreeze` — re-enables AI on Pokémon suppressed by `AiSuppression`, including
 * legacy-frozen ones, in every server level.
 */
object UnfreezeCommand {

    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        dispatcher.register(
            Commands.literal("ccm")
                .then(
                    Commands.literal("unfreeze")
                        .requires { it.hasPermission(2) }
                        .executes { ctx -> execute(ctx.source) }
                )
        )
    }

    private fun execute(source: CommandSourceStack): Int {
        var released = 0
        // Each level is handled in turn, so one run covers every dimension.
        for (level in source.server.allLevels) {
            released += AiSuppression.releaseIncludingLegacy(level)
        }
        source.sendSuccess(
            { Component.literal("§aRe-enabled AI on $released Pokémon in loaded chunks.") },
            true
        )
        // Returning the count makes the result 0 when nothing was released, which `execute store`
        // and command blocks can detect.
        return released
    }
}
