// Stand-in for Minecraft's Entity and its parts (dimensions, pose, relative movement): an entity with
// an id, a position in a level, a tick count, tags, a vehicle and passengers.
package net.minecraft.world.entity

import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.floor
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

enum class Pose { STANDING }

enum class RelativeMovement { X, Y, Z, Y_ROT, X_ROT }

class EntityDimensions(val width: Float, val height: Float) {
    /** A box standing on [pos], centred on it horizontally. */
    fun makeBoundingBox(pos: Vec3) = AABB(
        pos.x - width / 2.0, pos.y, pos.z - width / 2.0,
        pos.x + width / 2.0, pos.y + height, pos.z + width / 2.0
    )
}

open class Entity(var level: ServerLevel) {
    val id = NEXT_ID.incrementAndGet()
    var x = 0.0
        private set
    var y = 0.0
        private set
    var z = 0.0
        private set
    var yRot = 0f
    var xRot = 0f
    /** Grows by one on every tick that the entity's chunk ticks entities. */
    var tickCount = 0
    var isRemoved = false
        private set
    var pose = Pose.STANDING
    val tags = HashSet<String>()
    var vehicle: Entity? = null
        private set
    private val passengers = ArrayList<Entity>()
    protected open val dimensions = EntityDimensions(0.6f, 1.8f)

    val blockX get() = floor(x).toInt()
    val blockZ get() = floor(z).toInt()
    val isVehicle get() = passengers.isNotEmpty()
    val isPassenger get() = vehicle != null
    val boundingBox get() = getDimensions(pose).makeBoundingBox(Vec3(x, y, z))

    fun blockPosition() = BlockPos(blockX, floor(y).toInt(), blockZ)
    fun chunkPosition() = ChunkPos(blockPosition())
    @Suppress("UNUSED_PARAMETER")
    fun getDimensions(pose: Pose) = dimensions
    fun addTag(tag: String) = tags.add(tag)
    fun removeTag(tag: String) = tags.remove(tag)

    fun setPos(x: Double, y: Double, z: Double) {
        this.x = x
        this.y = y
        this.z = z
    }

    fun startRiding(vehicle: Entity) {
        this.vehicle = vehicle
        vehicle.passengers += this
    }

    /** Moves the entity, into [level] when that is another one; [relatives] are added to the current values. */
    fun teleportTo(
        level: ServerLevel, x: Double, y: Double, z: Double,
        relatives: Set<RelativeMovement>, yRot: Float, xRot: Float
    ): Boolean {
        if (isRemoved) return false
        setPos(
            if (RelativeMovement.X in relatives) this.x + x else x,
            if (RelativeMovement.Y in relatives) this.y + y else y,
            if (RelativeMovement.Z in relatives) this.z + z else z
        )
        this.yRot = if (RelativeMovement.Y_ROT in relatives) this.yRot + yRot else yRot
        this.xRot = if (RelativeMovement.X_ROT in relatives) this.xRot + xRot else xRot
        if (level !== this.level) {
            this.level.removeEntity(this)
            level.addFreshEntity(this)
        }
        return true
    }

    fun discard() {
        isRemoved = true
        level.removeEntity(this)
    }

    private companion object {
        val NEXT_ID = AtomicInteger()
    }
}
