/*
 * Installs each /ccm subcommand on one dispatcher by calling six command objects' register methods
 * in a fixed order, so the server only needs this single entry point.
 */
package com.cobblemon.chunkmanager.commands

import com.mojang.brigadier.CommandDispatcher
import net.minecraft.commands.CommandSourceStack

/**
 * Registers all /ccm subcommands with the Brigadier dispatcher.
 */
object ChunkManagerCommands {

    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        HeatmapCommand.register(dispatcher)
        ChunkStatusCommand.register(dispatcher)
        BudgetCommand.register(dispatcher)
        MigrateCommand.register(dispatcher)
        ReloadCommand.register(dispatcher)
        UnfreezeCommand.register(dispatcher)
    }
}
