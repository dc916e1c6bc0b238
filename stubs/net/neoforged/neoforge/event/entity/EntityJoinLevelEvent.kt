// Stand-in for NeoForge's EntityJoinLevelEvent: an entity enters a level, new or with its chunk.
package net.neoforged.neoforge.event.entity

import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.neoforged.bus.api.Event

class EntityJoinLevelEvent(val entity: Entity, val level: Level) : Event()
