// Stand-in for Minecraft's BlockState: the few blocks of the stand-in's flat world.
package net.minecraft.world.level.block.state

import net.minecraft.tags.BlockTags
import net.minecraft.tags.FluidTags
import net.minecraft.tags.TagKey
import net.minecraft.world.level.material.FluidState

class BlockState(val name: String, val isSolid: Boolean, val fluidState: FluidState, private val tag: TagKey? = null) {
    fun `is`(tag: TagKey) = this.tag == tag

    /** Solid blocks and fluids stop motion, so they count for the surface height. */
    val blocksMotion get() = isSolid || !fluidState.isEmpty

    companion object {
        private val NO_FLUID = FluidState(null)
        val AIR = BlockState("air", false, NO_FLUID)
        val STONE = BlockState("stone", true, NO_FLUID)
        val FIRE = BlockState("fire", false, NO_FLUID, BlockTags.FIRE)
        val LAVA = BlockState("lava", false, FluidState(FluidTags.LAVA))
        val LEAVES = BlockState("leaves", true, NO_FLUID, BlockTags.LEAVES)
    }
}
