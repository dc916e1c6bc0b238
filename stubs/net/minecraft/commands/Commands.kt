// Stand-in for Minecraft's Commands: the server's command dispatcher, and the builders that the mods'
// commands are made of.
package net.minecraft.commands

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.minecraft.network.chat.Component

class Commands {
    val dispatcher = CommandDispatcher<CommandSourceStack>()

    /** Runs [command] (a leading "/" is dropped); an error goes back to the source, and nothing stops. */
    fun performPrefixedCommand(source: CommandSourceStack, command: String) {
        try {
            dispatcher.execute(command.removePrefix("/"), source)
        } catch (e: CommandSyntaxException) {
            source.sendFailure(Component.literal(e.message ?: "Command failed"))
        } catch (e: Exception) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: $e"))
        }
    }

    companion object {
        fun literal(name: String) = LiteralArgumentBuilder<CommandSourceStack>(name)

        fun <T> argument(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<CommandSourceStack, T>(name, type)
    }
}
