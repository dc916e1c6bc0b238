// Stand-in for Minecraft's command sources: who runs a command (the console or a player), with its
// permission level, and where the replies go.
package net.minecraft.commands

import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer

/** Whatever can receive a command's replies. */
fun interface CommandSource {
    fun sendSystemMessage(message: Component)
}

class CommandSourceStack(
    private val source: CommandSource,
    val server: MinecraftServer,
    val player: ServerPlayer?,
    private val permissionLevel: Int
) {
    val playerOrException: ServerPlayer
        get() = player ?: throw CommandSyntaxException("A player is required to run this command here")

    fun hasPermission(level: Int) = permissionLevel >= level

    /** Sends the reply to this source and, when [broadcast], to the other operators. */
    fun sendSuccess(message: () -> Component, broadcast: Boolean) {
        val component = message()
        source.sendSystemMessage(component)
        if (!broadcast) return
        val name = player?.name ?: "Server"
        for (op in server.playerList) {
            if (op !== player && op.permissionLevel >= 2) {
                op.sendSystemMessage(Component.literal("§7§o[$name: ${component.string}§7§o]"))
            }
        }
    }

    fun sendFailure(message: Component) = source.sendSystemMessage(Component.literal("§c${message.string}"))
}
