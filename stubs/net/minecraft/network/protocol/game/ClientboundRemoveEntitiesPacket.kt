// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: tells a client which entities are gone.
package net.minecraft.network.protocol.game

import net.minecraft.network.protocol.Packet

class ClientboundRemoveEntitiesPacket(vararg entityIds: Int) : Packet {
    val entityIds = entityIds.toList()

    override fun toString() = "ClientboundRemoveEntitiesPacket(entityIds=$entityIds)"
}
