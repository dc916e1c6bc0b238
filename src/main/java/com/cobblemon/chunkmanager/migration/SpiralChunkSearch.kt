/*
 * Lazily yields chunk positions in square rings around the center, nearest ring first, from radius
 * 1 to maxRadius; the center is never yielded, and nothing is yielded when maxRadius is below 1.
 */
package com.cobblemon.chunkmanager.migration

import net.minecraft.world.level.ChunkPos

class SpiralChunkSearch(private val center: ChunkPos, private val maxRadius: Int) {
  fun asSequence(): Sequence<ChunkPos> = sequence {
    for (r in 1..maxRadius) {
      // The four sides together cover each corner exactly once, so ring r yields 8r chunks; for
      // example, r=1 yields 3+2+2+1 = 8.
      for (dz in -r..r) yield(ChunkPos(center.x + r, center.z + dz))
      for (dx in r - 1 downTo -r) yield(ChunkPos(center.x + dx, center.z + r))
      for (dz in r - 1 downTo -r) yield(ChunkPos(center.x - r, center.z + dz))
      for (dx in -r + 1..r - 1) yield(ChunkPos(center.x + dx, center.z - r))
    }
  }
}
