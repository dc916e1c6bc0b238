// Stand-in for NeoForge's NeoForge class: the game event bus, a real one from net.neoforged:bus.
package net.neoforged.neoforge.common

import net.neoforged.bus.api.BusBuilder
import net.neoforged.bus.api.IEventBus

object NeoForge {
    val EVENT_BUS: IEventBus = BusBuilder.builder().build()
}
