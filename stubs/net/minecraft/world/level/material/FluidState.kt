// Stand-in for Minecraft's FluidState: the fluid in a block, known by its tag.
package net.minecraft.world.level.material

import net.minecraft.tags.TagKey

class FluidState(private val tag: TagKey?) {
    val isEmpty get() = tag == null

    fun `is`(tag: TagKey) = this.tag == tag
}
