// Stand-in for Minecraft's Heightmap types; the stand-in world has no leaves, so the type only names
// the surface that Level.getHeight finds.
package net.minecraft.world.level.levelgen

class Heightmap {
    enum class Types { MOTION_BLOCKING_NO_LEAVES }
}
