/*
 * Registers an operator-only `/ccm reload` command that calls CobbleChunkManager.reloadConfig and
 * confirms it in chat.
 */
package com.cobblemon.chunkmanager.commands

import com.cobblemon.chunkmanager.CobbleChunkManager
import com.mojang.brigadier.CommandDispatcher
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component

object ReloadCommand {

    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        dispatcher.register(
            Commands.literal("ccm")
                .then(
                    Commands.literal("reload")
                        .requires { it.hasPermission(2) }
                        .executes { ctx -> execute(ctx.source) }
                )
        )
    }

    private fun execute(source: CommandSourceStack): Int {
        CobbleChunkManager.reloadConfig()

        // Passing true broadcasts the confirmation to other operators as well as the sender.
        source.sendSuccess(
            { Component.literal("§aCobbleChunkManager config reloaded.") },
            true
        )
        return 1
    }
}
