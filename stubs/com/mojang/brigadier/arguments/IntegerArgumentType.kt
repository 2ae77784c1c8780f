// Stand-in for brigadier's integer argument: a whole number within its bounds.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.ArgumentType
import com.mojang.brigadier.CommandContext
import com.mojang.brigadier.CommandSyntaxException

class IntegerArgumentType private constructor(private val min: Int, private val max: Int) : ArgumentType<Int> {
    override fun parse(word: String): Int {
        // Brigadier says "Invalid integer" for a malformed number, but this stub gives one message
        // for every word that is not a number.
        val value = word.toIntOrNull() ?: throw CommandSyntaxException("Expected integer, found '$word'")
        if (value < min) throw CommandSyntaxException("Integer must not be less than $min, found $value")
        if (value > max) throw CommandSyntaxException("Integer must not be more than $max, found $value")
        return value
    }

    companion object {
        fun integer(min: Int = Int.MIN_VALUE, max: Int = Int.MAX_VALUE) = IntegerArgumentType(min, max)
        fun getInteger(context: CommandContext<*>, name: String): Int = context.getArgument(name)
    }
}
