// Stand-in for NeoForge's RegisterCommandsEvent: posted with the server's dispatcher as it starts.
package net.neoforged.neoforge.event

import com.mojang.brigadier.CommandDispatcher
import net.minecraft.commands.CommandSourceStack
import net.neoforged.bus.api.Event

class RegisterCommandsEvent(val dispatcher: CommandDispatcher<CommandSourceStack>) : Event()
