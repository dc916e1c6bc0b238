// Stand-in for Minecraft's tags: the block tag FIRE and the fluid tag LAVA.
package net.minecraft.tags

data class TagKey(val location: String)

object BlockTags {
    val FIRE = TagKey("minecraft:fire")
}

object FluidTags {
    val LAVA = TagKey("minecraft:lava")
}
