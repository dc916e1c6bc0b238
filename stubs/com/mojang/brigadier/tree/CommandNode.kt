// Stand-in for Brigadier's command nodes: a literal (no argument type) or an argument node.
package com.mojang.brigadier.tree

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import java.util.function.Predicate

class CommandNode<S>(
    val name: String,
    val argument: ArgumentType<*>?,
    val requirement: Predicate<S>,
    var command: Command<S>?
) {
    val children = LinkedHashMap<String, CommandNode<S>>()

    /** A child of the same name is merged: it takes the new command, if any, and the new children. */
    fun addChild(node: CommandNode<S>) {
        val existing = children.putIfAbsent(node.name, node) ?: return
        if (node.command != null) existing.command = node.command
        node.children.values.forEach(existing::addChild)
    }
}
