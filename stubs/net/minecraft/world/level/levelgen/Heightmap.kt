// Stand-in for Minecraft's Heightmap types: the surface that Level.getHeight finds, leaves left out.
package net.minecraft.world.level.levelgen

class Heightmap {
    enum class Types { MOTION_BLOCKING_NO_LEAVES }
}
