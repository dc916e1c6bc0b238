// Stand-in for Minecraft's Level: a flat world, solid stone below y 64 and air above, with the blocks
// that the host places (stone, leaves, fire, lava) kept in a map.
package net.minecraft.world.level

import kotlin.math.ceil
import kotlin.math.floor
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.BlockTags
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB

abstract class Level {
    val minBuildHeight = -64
    val maxBuildHeight = 320
    private val blocks = HashMap<BlockPos, BlockState>()

    fun setBlock(pos: BlockPos, state: BlockState) {
        blocks[pos] = state
    }

    fun getBlockState(pos: BlockPos): BlockState =
        blocks[pos] ?: if (pos.y < GROUND_Y) BlockState.STONE else BlockState.AIR

    fun getFluidState(pos: BlockPos) = getBlockState(pos).fluidState

    /** The first y above the highest block that stops motion, leaves left out; the bottom when none does. */
    @Suppress("UNUSED_PARAMETER")
    fun getHeight(type: Heightmap.Types, x: Int, z: Int): Int = (maxBuildHeight - 1 downTo minBuildHeight)
        .firstOrNull { getBlockState(BlockPos(x, it, z)).let { state -> state.blocksMotion && !state.`is`(BlockTags.LEAVES) } }
        ?.plus(1) ?: minBuildHeight

    /** True when [box] overlaps no solid block; the stand-in has no colliding entities. */
    @Suppress("UNUSED_PARAMETER")
    fun noCollision(entity: Entity?, box: AABB): Boolean {
        for (x in floor(box.minX).toInt() until ceil(box.maxX).toInt())
            for (y in floor(box.minY).toInt() until ceil(box.maxY).toInt())
                for (z in floor(box.minZ).toInt() until ceil(box.maxZ).toInt())
                    if (getBlockState(BlockPos(x, y, z)).isSolid) return false
        return true
    }

    companion object {
        const val GROUND_Y = 64
        val OVERWORLD = ResourceKey<Level>(ResourceLocation("minecraft", "overworld"))
        val NETHER = ResourceKey<Level>(ResourceLocation("minecraft", "the_nether"))
    }
}
