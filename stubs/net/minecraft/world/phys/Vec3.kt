// Stand-in for Minecraft's Vec3 and AABB: a point and an axis-aligned box.
package net.minecraft.world.phys

data class Vec3(val x: Double, val y: Double, val z: Double)

data class AABB(
    val minX: Double, val minY: Double, val minZ: Double,
    val maxX: Double, val maxY: Double, val maxZ: Double
) {
    /** Boxes that only touch do not intersect. */
    fun intersects(o: AABB) =
        minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ
}
