// Stand-in for Minecraft's items, item stacks and their name and lore components, written from
// how PokePinks calls them.
package net.minecraft

/** An item, known by its id; its default name is the id in words. */
class class_1792(val id: String) {
    val name: String get() = id.split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
}

/** The items the GUIs use. */
object class_1802 {
    val field_8077 = class_1792("field_8077")
    val field_8107 = class_1792("field_8107")
    val field_8360 = class_1792("field_8360")
    val field_8407 = class_1792("field_8407")
    val field_8529 = class_1792("field_8529")
    val field_8530 = class_1792("field_8530")
    val field_8871 = class_1792("field_8871")
    val field_19049 = class_1792("field_19049")
    val field_19058 = class_1792("field_19058")
}

/** Item stack component types: custom name and lore. */
object class_9334 {
    class Type<T>

    val field_49631 = Type<class_2561>()
    val field_49632 = Type<class_9290>()
}

/** The lore component: lines of text under the name. */
class class_9290(val lines: List<class_2561>)

/** An item stack with its components. */
class class_1799(val item: class_1792, val count: Int = 1) {
    private val components = HashMap<class_9334.Type<*>, Any>()

    fun <T : Any> method_57379(type: class_9334.Type<T>, value: T) { components[type] = value }
    @Suppress("UNCHECKED_CAST")
    fun <T> get(type: class_9334.Type<T>): T? = components[type] as T?
    fun method_7960() = count <= 0
    fun method_7964(): class_2561 = get(class_9334.field_49631) ?: class_2561.method_43470(item.name)
    fun method_7972() = class_1799(item, count).also { it.components += components }

    companion object {
        val field_8037 = class_1799(class_1792("air"), 0)
    }
}

/** A resource identifier, namespace and path. */
class class_2960(val namespace: String, private val path: String) {
    fun method_12832() = path
}
