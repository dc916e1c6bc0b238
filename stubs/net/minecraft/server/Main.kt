// Stand-in for the dedicated server's main: loads the mods, starts the overworld and the nether in
// run/, lets one operator player join at the spawn point, ticks 20 times a second and runs the lines
// typed on standard input between ticks: "/..." as the player, anything else as the console. Beside
// the mods' commands: tp <x> <y> <z>, spawnpokemon <species> [flags], and stop.
@file:JvmName("Main")

package net.minecraft.server

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.neoforged.fml.ModLoader

private val USAGE = mapOf(
    "tp" to "tp <x> <y> <z>",
    "spawnpokemon" to "spawnpokemon <species> [level=N] [shiny] [alpha] [legendary] [mythical] [ultrabeast] [battle]"
)

fun main() {
    ModLoader.loadMods()
    val server = MinecraftServer()
    server.start()
    val player = server.addPlayer("Player", 4)
    println("Player joined at 0.5 64 0.5. Type /ccm ... as the player, ccm ... as the console, " +
        "${USAGE.values.joinToString(", ")}, or stop.")
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
        System.`in`.bufferedReader().forEachLine(lines::put)
        lines.put("stop")
    }
    while (true) {
        val nextTick = System.nanoTime() + 50_000_000
        server.tick()
        while (true) {
            val line = lines.poll() ?: break
            if (line.trim().removePrefix("/") == "stop") {
                println("Stopping the server")
                server.stop()
                return
            }
            runLine(server, player, line)
        }
        Thread.sleep(maxOf(0L, (nextTick - System.nanoTime()) / 1_000_000))
    }
}

private fun runLine(server: MinecraftServer, player: ServerPlayer, line: String) {
    val source = if (line.startsWith("/")) player.createCommandSourceStack() else server.createCommandSourceStack()
    val words = line.removePrefix("/").trim().split(Regex("\\s+"))
    try {
        when (words[0]) {
            "" -> {}
            "tp" -> {
                val (x, y, z) = words.drop(1).map(String::toDouble)
                player.teleportTo(x, y, z)
                source.sendSuccess({ Component.literal("Teleported ${player.name} to $x $y $z") }, false)
            }
            "spawnpokemon" -> spawnPokemon(source, player, words)
            else -> server.commands.performPrefixedCommand(source, line)
        }
    } catch (e: RuntimeException) {
        source.sendFailure(Component.literal("Usage: ${USAGE[words[0]]}"))
    }
}

/** Spawns a wild Pokémon at the player through the Pokémon mod's spawn event. */
private fun spawnPokemon(source: CommandSourceStack, player: ServerPlayer, words: List<String>) {
    val pokemon = Pokemon(words[1])
    var inBattle = false
    for (flag in words.drop(2)) {
        when (flag) {
            "shiny" -> pokemon.shiny = true
            "alpha" -> pokemon.isAlpha = true
            "legendary" -> pokemon.isLegendary = true
            "mythical" -> pokemon.isMythical = true
            "ultrabeast" -> pokemon.isUltraBeast = true
            "battle" -> inBattle = true
            else -> pokemon.level = flag.removePrefix("level=").toInt()
        }
    }
    val entity = PokemonEntity.spawn(player.serverLevel(), player.blockPosition(), pokemon)
    if (entity == null) {
        source.sendFailure(Component.literal("The spawn of ${pokemon.species.name} was cancelled"))
        return
    }
    if (inBattle) entity.battleId = UUID.randomUUID()
    val chunk = entity.chunkPosition()
    source.sendSuccess({ Component.literal("Spawned ${pokemon.species.name} Lv${pokemon.level} (entity ${entity.id}) in chunk [${chunk.x}, ${chunk.z}]") }, false)
}
