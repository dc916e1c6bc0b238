// Stand-in for Brigadier's CommandDispatcher and Command: a tree of literal and integer nodes that
// space-separated input is walked through.
package com.mojang.brigadier

import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.tree.CommandNode

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class CommandDispatcher<S> {
    val root = CommandNode<S>("", null, { true }, null)

    /** Adds the command; a literal already registered under the same name is merged with it. */
    fun register(command: LiteralArgumentBuilder<S>): CommandNode<S> {
        val node = command.build()
        root.addChild(node)
        return node
    }

    /**
     * Walks [input] word by word: a literal child of that name first, else an argument child, whose
     * value is parsed. A node whose requirement [source] fails is treated as absent.
     */
    fun execute(input: String, source: S): Int {
        var node = root
        val arguments = HashMap<String, Any?>()
        for (word in input.trim().split(' ').filter { it.isNotEmpty() }) {
            val usable = node.children.values.filter { it.requirement.test(source) }
            node = usable.firstOrNull { it.argument == null && it.name == word }
                ?: usable.firstOrNull { it.argument != null }?.also { arguments[it.name] = it.argument!!.parse(word) }
                ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
        }
        val command = node.command ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
        return command.run(CommandContext(source, arguments))
    }
}
