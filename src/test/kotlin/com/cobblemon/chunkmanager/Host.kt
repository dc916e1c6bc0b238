package com.cobblemon.chunkmanager

import com.cobblemon.chunkmanager.config.ChunkManagerConfig
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import net.minecraft.commands.CommandSourceStack
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.neoforged.fml.ModLoader
import net.neoforged.fml.loading.FMLPaths
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach

/**
 * Drives the stand-in host as the dedicated server does: the loader constructs the mod once per
 * test JVM, servers start, an operator joins and types commands.
 */
object Host {
    val configFile = FMLPaths.CONFIGDIR.get().resolve("cobble_chunk_manager.json")!!

    /** What the mod logged while the loader constructed it, with the default config. */
    val loadLog by lazy {
        writeConfig()
        logOf { ModLoader.loadMods() }
    }

    /** Writes the config file: the defaults, with [values] over them. */
    fun writeConfig(vararg values: Pair<String, Any>) {
        val json = Gson().toJsonTree(ChunkManagerConfig()).asJsonObject
        for ((key, value) in values) json.add(key, Gson().toJsonTree(value))
        Files.createDirectories(configFile.parent)
        Files.writeString(configFile, json.toString())
    }

    fun logOf(action: () -> Unit): String {
        val err = System.err
        val log = ByteArrayOutputStream()
        System.setErr(PrintStream(log, true))
        try {
            action()
        } finally {
            System.setErr(err)
        }
        return log.toString()
    }
}

/** Each test gets a new server with one operator at the spawn point and the default config. */
abstract class ServerTest {
    lateinit var op: ServerPlayer
    lateinit var startLog: String

    @BeforeEach
    fun startServer() {
        Host.loadLog
        startLog = Host.logOf { op = MinecraftServer().run { start(); addPlayer("Op", 4) } }
        op.configure()
    }

    @AfterEach
    fun stopServer() = op.server.stop()
}

/** Types [command] as this player and returns the chat lines it got back. */
fun ServerPlayer.type(command: String): List<String> {
    val before = messages.size
    server.commands.performPrefixedCommand(createCommandSourceStack(), command)
    return messages.drop(before)
}

fun MinecraftServer.console(command: String): List<String> {
    val lines = ArrayList<String>()
    commands.performPrefixedCommand(CommandSourceStack({ lines += it.string }, this, null, 4), command)
    return lines
}

/** Rewrites the config file with [values] over the defaults and reloads it. */
fun ServerPlayer.configure(vararg values: Pair<String, Any>) {
    Host.writeConfig(*values)
    type("/ccm reload")
}

/** Spawns a wild Pokémon through the spawn event; null when it was cancelled. */
fun ServerPlayer.spawn(at: BlockPos = blockPosition(), setup: Pokemon.() -> Unit = {}) =
    PokemonEntity.spawn(serverLevel(), at, Pokemon("rattata").apply(setup))

fun MinecraftServer.ticks(count: Int) = repeat(count) { tick() }

/** Spawns a Pokémon at the spawn point, then the player leaves it in a COLD chunk three chunks away. */
fun ServerPlayer.frozenPokemon(): PokemonEntity {
    val pokemon = spawn()!!
    server.ticks(2)
    teleportTo(50.5, 64.0, 0.5)
    server.tick()
    return pokemon
}
