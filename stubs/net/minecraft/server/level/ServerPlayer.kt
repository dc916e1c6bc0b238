// Stand-in for Minecraft's ServerPlayer: a player in a level, with a permission level, a chat that keeps
// and prints what it is sent, and a connection for packets.
package net.minecraft.server.level

import net.minecraft.commands.CommandSource
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.network.ServerGamePacketListenerImpl
import net.minecraft.world.entity.Entity

class ServerPlayer(
    val server: MinecraftServer,
    level: ServerLevel,
    val name: String,
    val permissionLevel: Int
) : Entity(level), CommandSource {
    val connection = ServerGamePacketListenerImpl(this)
    /** The plain text of every chat line the player was sent. */
    val messages = ArrayList<String>()

    fun serverLevel() = level

    override fun sendSystemMessage(message: Component) {
        messages += message.string
        println(message.ansi())
    }

    /** Moves the player; the chunks around it load and unload. */
    fun teleportTo(x: Double, y: Double, z: Double) {
        setPos(x, y, z)
        level.updateChunks()
    }

    fun createCommandSourceStack() = CommandSourceStack(this, server, this, permissionLevel)
}
