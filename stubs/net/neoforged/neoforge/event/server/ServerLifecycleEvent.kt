// Stand-in for NeoForge's server lifecycle events: started, stopping, stopped.
package net.neoforged.neoforge.event.server

import net.minecraft.server.MinecraftServer
import net.neoforged.bus.api.Event

abstract class ServerLifecycleEvent(val server: MinecraftServer) : Event()

class ServerStartedEvent(server: MinecraftServer) : ServerLifecycleEvent(server)

class ServerStoppingEvent(server: MinecraftServer) : ServerLifecycleEvent(server)

class ServerStoppedEvent(server: MinecraftServer) : ServerLifecycleEvent(server)
