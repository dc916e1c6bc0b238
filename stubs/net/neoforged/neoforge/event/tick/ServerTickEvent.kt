// Stand-in for NeoForge's ServerTickEvent.Post: posted at the end of each server tick.
package net.neoforged.neoforge.event.tick

import net.minecraft.server.MinecraftServer
import net.neoforged.bus.api.Event

abstract class ServerTickEvent(val server: MinecraftServer) : Event() {
    class Post(server: MinecraftServer) : ServerTickEvent(server)
}
