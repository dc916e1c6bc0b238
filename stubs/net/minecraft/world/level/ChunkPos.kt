// Stand-in for Minecraft's ChunkPos: a 16 by 16 block column, packed into a long as x in the low and
// z in the high 32 bits.
package net.minecraft.world.level

import net.minecraft.core.BlockPos

data class ChunkPos(val x: Int, val z: Int) {
    constructor(pos: BlockPos) : this(pos.x shr 4, pos.z shr 4)
    constructor(key: Long) : this(key.toInt(), (key ushr 32).toInt())

    val minBlockX get() = x shl 4
    val minBlockZ get() = z shl 4
    val worldPosition get() = BlockPos(minBlockX, 0, minBlockZ)

    fun toLong() = asLong(x, z)

    companion object {
        fun asLong(x: Int, z: Int): Long = (x.toLong() and 0xffffffffL) or (z.toLong() shl 32)
    }
}
