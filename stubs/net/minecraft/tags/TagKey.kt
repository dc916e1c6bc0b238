// Stand-in for Minecraft's tags: the block tags FIRE and LEAVES and the fluid tag LAVA.
package net.minecraft.tags

data class TagKey(val location: String)

object BlockTags {
    val FIRE = TagKey("minecraft:fire")
    val LEAVES = TagKey("minecraft:leaves")
}

object FluidTags {
    val LAVA = TagKey("minecraft:lava")
}
