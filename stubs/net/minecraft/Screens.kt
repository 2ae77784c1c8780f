// Stand-in for Minecraft's container screens (simple inventory, chest menu types, the generic
// container menu and its named factory), written from how SimpleGui calls them.
package net.minecraft

/** A player's own inventory; the menus take it but PokePinks never reads it. */
class class_1661

/** A slot of a menu. */
class class_1735

/** How a slot was clicked. */
enum class class_1713 { field_7790 }

/** A fixed-size inventory of stacks. */
class class_1277(size: Int) {
    val stacks = Array(size) { class_1799.field_8037 }

    fun method_5447(index: Int, stack: class_1799) { stacks[index] = stack }
    fun method_5439() = stacks.size
}

/** Menu types by row count. */
class class_3917<T>(val rows: Int) {
    companion object {
        val field_18664 = class_3917<class_1707>(1)
        val field_18665 = class_3917<class_1707>(2)
        val field_17326 = class_3917<class_1707>(3)
        val field_18666 = class_3917<class_1707>(4)
        val field_18667 = class_3917<class_1707>(5)
        val field_17327 = class_3917<class_1707>(6)
    }
}

/** Builds a menu for a player and gives the screen its title. */
class class_747(val factory: (Int, class_1661, class_1657) -> class_1707, val title: class_2561)

/** The chest-like container menu; the host routes clicks and closing through it. */
open class class_1707(val type: class_3917<*>, val syncId: Int, playerInventory: class_1661, val inventory: class_1277, val rows: Int) {
    /**
     * An empty body: clicks move no items here, unlike Minecraft.
     */
    open fun method_7593(slotId: Int, button: Int, actionType: class_1713, player: class_1657) {}
    open fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
    open fun method_7613(stack: class_1799, slot: class_1735) = true
    open fun method_7615(slot: class_1735) = true
    open fun method_7595(player: class_1657) {}
    fun method_34252() {}
}
