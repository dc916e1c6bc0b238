// Stand-in for Minecraft's chunk types: ChunkAccess, and LevelChunk, a full chunk loaded in a level.
package net.minecraft.world.level.chunk

import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level

abstract class ChunkAccess(val pos: ChunkPos)

class LevelChunk(val level: Level, pos: ChunkPos) : ChunkAccess(pos)
