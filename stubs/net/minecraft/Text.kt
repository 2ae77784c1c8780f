// Stand-in for Minecraft's chat text (text components, styles, formatting, click and hover
// events), written from how PokePinks calls it. A text is a literal with siblings and a style.
package net.minecraft

import com.mojang.brigadier.Message

/** Chat formatting codes; the console prints plain text, so only the names matter. */
enum class class_124 { field_1054, field_1060, field_1061, field_1063, field_1065, field_1067, field_1075, field_1076, field_1079, field_1080 }

/** A click event: its action and value. */
class class_2558(val action: class_2559, val value: String) {
    enum class class_2559 { field_11750 }
}

/** A hover event: its action and value. */
class class_2568(val action: class_5247, val value: Any) {
    enum class class_5247 { field_24342 }
}

/** A text style: formatting plus optional click and hover events. */
data class class_2583(val formats: List<class_124> = emptyList(), val click: class_2558? = null, val hover: class_2568? = null) {
    fun method_10977(color: class_124) = copy(formats = formats + color)
    fun method_10958(event: class_2558) = copy(click = event)
    fun method_10949(event: class_2568) = copy(hover = event)
}

/** A chat text; [string] flattens the literal and its siblings. */
interface class_2561 : Message {
    companion object {
        fun method_43470(text: String) = class_5250(text)
    }
}

/** A mutable chat text. */
class class_5250(val literal: String) : class_2561 {
    val siblings = ArrayList<class_2561>()
    var style = class_2583()

    override val string: String get() = literal + siblings.joinToString("") { it.string }

    fun method_27661() = class_5250(literal).also { it.siblings += siblings; it.style = style }
    fun method_10852(sibling: class_2561) = apply { siblings += sibling }
    fun method_27692(format: class_124) = apply { style = style.method_10977(format) }
    fun method_27695(vararg formats: class_124) = apply { formats.forEach { method_27692(it) } }
    fun method_27694(styler: (class_2583) -> class_2583) = apply { style = styler(style) }
}
