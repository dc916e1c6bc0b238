// Stand-in for NeoForge's ChunkEvent.Load and ChunkEvent.Unload.
package net.neoforged.neoforge.event.level

import net.minecraft.world.level.Level
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.chunk.LevelChunk
import net.neoforged.bus.api.Event

/**
 * Load here lacks NeoForge's isNewChunk flag.
 */
abstract class ChunkEvent(val chunk: ChunkAccess, val level: Level) : Event() {
    class Load(chunk: LevelChunk) : ChunkEvent(chunk, chunk.level)

    class Unload(chunk: LevelChunk) : ChunkEvent(chunk, chunk.level)
}
