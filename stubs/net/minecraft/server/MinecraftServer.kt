// Stand-in for Minecraft's MinecraftServer: the overworld and the nether, players joining at the spawn
// point, ticks, commands, and the NeoForge events posted where the real server posts them.
package net.minecraft.server

import net.minecraft.commands.CommandSource
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.Level
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.server.ServerStartedEvent
import net.neoforged.neoforge.event.server.ServerStoppedEvent
import net.neoforged.neoforge.event.server.ServerStoppingEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent

class MinecraftServer(val viewDistance: Int = 4) : CommandSource {
    private val levels = LinkedHashMap<ResourceKey<Level>, ServerLevel>()
    val allLevels: Iterable<ServerLevel> get() = levels.values
    val playerList get() = levels.values.flatMap { it.players() }
    val commands = Commands()
    var tickCount = 0
        private set

    fun getLevel(key: ResourceKey<Level>) = levels.getValue(key)
    fun overworld() = getLevel(Level.OVERWORLD)

    fun start() {
        for (key in listOf(Level.OVERWORLD, Level.NETHER)) levels[key] = ServerLevel(this, key)
        NeoForge.EVENT_BUS.post(RegisterCommandsEvent(commands.dispatcher))
        NeoForge.EVENT_BUS.post(ServerStartedEvent(this))
    }

    fun tick() {
        tickCount++
        levels.values.forEach(ServerLevel::tick)
        NeoForge.EVENT_BUS.post(ServerTickEvent.Post(this))
    }

    fun stop() {
        NeoForge.EVENT_BUS.post(ServerStoppingEvent(this))
        NeoForge.EVENT_BUS.post(ServerStoppedEvent(this))
    }

    /** A player joins the overworld at the spawn point, on the ground at 0.5, 64, 0.5. */
    fun addPlayer(name: String, permissionLevel: Int): ServerPlayer {
        val level = overworld()
        val player = ServerPlayer(this, level, name, permissionLevel)
        player.setPos(0.5, Level.GROUND_Y.toDouble(), 0.5)
        level.addPlayer(player)
        return player
    }

    /** The console: permission level 4, no player. */
    fun createCommandSourceStack() = CommandSourceStack(this, this, null, 4)

    override fun sendSystemMessage(message: Component) = println("[Server] ${message.ansi()}")
}
