// Stand-in for Minecraft's network Packet: something the server sends to a player's client.
package net.minecraft.network.protocol

interface Packet
