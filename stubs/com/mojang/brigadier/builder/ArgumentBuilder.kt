// Stand-in for Brigadier's argument builders: literal and typed argument nodes with their
// requirement, command and children.
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.tree.CommandNode
import java.util.function.Predicate

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    private val arguments = ArrayList<ArgumentBuilder<S, *>>()
    private var requirement = Predicate<S> { true }
    private var command: Command<S>? = null

    protected abstract fun getThis(): T

    abstract fun build(): CommandNode<S>

    /**
     * Unlike Brigadier, this stub has no redirect, fork or forward, so then never throws the
     * IllegalStateException that Brigadier raises for children added to a redirected node.
     */
    fun then(argument: ArgumentBuilder<S, *>): T {
        arguments += argument
        return getThis()
    }

    fun requires(requirement: Predicate<S>): T {
        this.requirement = requirement
        return getThis()
    }

    fun executes(command: Command<S>): T {
        this.command = command
        return getThis()
    }

    protected fun build(name: String, type: ArgumentType<*>?) =
        CommandNode(name, type, requirement, command).also { node -> arguments.forEach { node.addChild(it.build()) } }
}

class LiteralArgumentBuilder<S>(private val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun getThis() = this

    override fun build() = build(literal, null)
}

class RequiredArgumentBuilder<S, T>(private val name: String, private val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    override fun getThis() = this

    override fun build() = build(name, type)
}
