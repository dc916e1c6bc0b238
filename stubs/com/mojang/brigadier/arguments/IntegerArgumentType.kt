// Stand-in for Brigadier's argument types: ArgumentType, and IntegerArgumentType with its range.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException

interface ArgumentType<T> {
    fun parse(word: String): T
}

class IntegerArgumentType(private val min: Int, private val max: Int) : ArgumentType<Int> {
    override fun parse(word: String): Int {
        val value = word.toIntOrNull() ?: throw CommandSyntaxException("Expected a whole number, got '$word'")
        // Brigadier itself reports "Integer must not be more than 8, found 9" instead.
        if (value !in min..max) throw CommandSyntaxException("$value is out of range: $min to $max")
        return value
    }

    companion object {
        fun integer(min: Int, max: Int) = IntegerArgumentType(min, max)

        fun getInteger(context: CommandContext<*>, name: String): Int = context.getArgument(name, Int::class.java)
    }
}
