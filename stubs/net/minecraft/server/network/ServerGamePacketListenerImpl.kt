// Stand-in for Minecraft's player connection: keeps and prints each packet the player is sent.
package net.minecraft.server.network

import net.minecraft.network.protocol.Packet
import net.minecraft.server.level.ServerPlayer

class ServerGamePacketListenerImpl(private val player: ServerPlayer) {
    val sentPackets = ArrayList<Packet>()

    fun send(packet: Packet) {
        sentPackets += packet
        println("[packet to ${player.name}] $packet")
    }
}
