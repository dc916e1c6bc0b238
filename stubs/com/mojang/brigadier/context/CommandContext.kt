// Stand-in for Brigadier's CommandContext: the source and the parsed arguments of one command run.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun <V> getArgument(name: String, type: Class<V>): V =
        (if (name in arguments) arguments[name] else throw IllegalArgumentException("No such argument '$name'")) as V
}
