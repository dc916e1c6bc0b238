// Stand-in for Minecraft's BlockPos: an integer block position.
package net.minecraft.core

data class BlockPos(val x: Int, val y: Int, val z: Int) {
    fun below() = BlockPos(x, y - 1, z)
}
