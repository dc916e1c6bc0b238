// Stand-in for Minecraft's Mob: an entity with AI that can be switched off, kept from despawning, or leashed.
package net.minecraft.world.entity

import net.minecraft.server.level.ServerLevel

open class Mob(level: ServerLevel) : Entity(level) {
    var isNoAi = false
    var isPersistenceRequired = false
    var isLeashed = false
}
