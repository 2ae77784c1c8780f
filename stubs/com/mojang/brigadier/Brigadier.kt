// Stand-in for Mojang's brigadier: a small dispatcher that parses a command line against the
// registered literal and argument tree, honours requirements and runs the command it reaches.
package com.mojang.brigadier

/** Anything that reads as a string. */
interface Message {
    val string: String
}

class CommandSyntaxException(message: String) : Exception(message)

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class CommandContext<S>(val source: S, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <V> getArgument(name: String): V = arguments[name] as V
}

/** Turns one word of the command line into an argument value, or throws. */
interface ArgumentType<T> {
    fun parse(word: String): T
}

/** A node of the command tree: a literal, or an argument when it has a [type]. */
open class ArgumentBuilder<S>(val name: String, val type: ArgumentType<*>?) {
    val children = ArrayList<ArgumentBuilder<S>>()
    var command: Command<S>? = null
    var requirement: (S) -> Boolean = { true }

    fun then(child: ArgumentBuilder<S>) = apply { children += child }
    fun executes(command: Command<S>) = apply { this.command = command }
    fun requires(requirement: (S) -> Boolean) = apply { this.requirement = requirement }
}

class LiteralArgumentBuilder<S>(literal: String) : ArgumentBuilder<S>(literal, null)

class RequiredArgumentBuilder<S, T>(name: String, type: ArgumentType<T>) : ArgumentBuilder<S>(name, type)

class CommandDispatcher<S> {
    private val roots = ArrayList<ArgumentBuilder<S>>()

    fun register(command: ArgumentBuilder<S>) { roots += command }

    /** Parses [input] word by word (a literal before an argument) and runs the command reached. */
    fun execute(input: String, source: S): Int {
        var options: List<ArgumentBuilder<S>> = roots
        var node: ArgumentBuilder<S>? = null
        val arguments = HashMap<String, Any?>()
        for (word in input.split(' ').filter { it.isNotEmpty() }) {
            val usable = options.filter { it.requirement(source) }
            // Only the first argument child is tried, and its parse error ends the command;
            // Brigadier tries every child.
            node = usable.firstOrNull { it.type == null && it.name == word }
                ?: usable.firstOrNull { it.type != null }?.also { arguments[it.name] = it.type!!.parse(word) }
                ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
            options = node.children
        }
        val command = node?.command ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
        return command.run(CommandContext(source, arguments))
    }
}
