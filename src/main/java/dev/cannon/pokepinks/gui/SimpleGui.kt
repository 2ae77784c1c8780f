package dev.cannon.pokepinks.gui

import net.minecraft.class_1277
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1707
import net.minecraft.class_1713
import net.minecraft.class_1735
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3917
import net.minecraft.class_747
import net.minecraft.class_9290
import net.minecraft.class_9334

/**
 * A tiny virtual-container GUI: a container filled with display items, rendered as a chest
 * GUI. Slots either display only, or carry a click handler. Movement is blocked — the GUI is
 * strictly a menu, items never move.
 */
open class SimpleGui(
    private val title: class_2561,
    private val rows: Int, // 1..6
) {
    /**
     * One container per GUI, nine slots per row; rows outside 1..6 make the size and menu type
     * disagree.
     */
    val container: class_1277 = class_1277(rows * 9)
    private val clickHandlers = HashMap<Int, (class_3222) -> Unit>()
    var onClose: ((class_3222) -> Unit)? = null

    fun slot(index: Int, stack: class_1799, onClick: ((class_3222) -> Unit)? = null) {
        container.method_5447(index, stack)
        // Passing no handler removes any earlier one, so reusing a slot index never keeps a stale
        // click action.
        if (onClick != null) clickHandlers[index] = onClick else clickHandlers.remove(index)
    }

    /** Fill every slot with a copy of the given stack. */
    fun fill(stack: class_1799) {
        for (i in 0 until container.method_5439()) container.method_5447(i, stack.method_7972())
    }

    fun open(player: class_3222) {
        val type: class_3917<*> = when (rows) {
            // Only 3 and 6 rows use the generic chest types of those sizes; any row count above 5
            // falls to the six-row type.
            1 -> class_3917.field_18664; 2 -> class_3917.field_18665; 3 -> class_3917.field_17326
            4 -> class_3917.field_18666; 5 -> class_3917.field_18667; else -> class_3917.field_17327
        }
        player.method_17355(class_747({ syncId, inv, _ -> GuiMenu(type, syncId, inv) }, title))
    }

    /**
     * The actual inventory menu. Clicks on the GUI's own slots (below `rows * 9`) are routed
     * to the matching handler; all clicks are otherwise ignored.
     */
    private inner class GuiMenu(type: class_3917<*>, syncId: Int, playerInventory: class_1661)
        : class_1707(type, syncId, playerInventory, container, rows) {

        /**
         * Every click type (shift, drag, number keys) goes through here and is swallowed, so
         * handlers fire only on GUI slots.
         */
        override fun method_7593(slotId: Int, button: Int, actionType: class_1713, player: class_1657) {
            // Slot IDs at or above rows * 9 belong to the player's own inventory and are ignored.
            if (player is class_3222 && slotId in 0 until rows * 9) {
                clickHandlers[slotId]?.invoke(player)
            }
            // Always resync so the client can't ghost-move an item.
            method_34252()
        }

        /**
         * Shift-click transfer always yields the empty stack, so nothing is moved out of the menu.
         */
        override fun method_7601(player: class_1657, index: Int): class_1799 = class_1799.field_8037
        /**
         * Blocking merge and drag slots closes the remaining ways a client can place items into
         * the menu.
         */
        override fun method_7613(stack: class_1799, slot: class_1735): Boolean = false
        override fun method_7615(slot: class_1735): Boolean = false

        override fun method_7595(player: class_1657) {
            // The superclass close runs first; onClose then sees a menu that is already shut.
            super.method_7595(player)
            if (player is class_3222) onClose?.invoke(player)
        }
    }

    companion object {
        /** Build a plain button: a stack with a custom name and optional lore lines. */
        fun button(item: class_1792, name: class_2561, lore: List<class_2561> = emptyList()): class_1799 {
            val stack = class_1799(item)
            // A custom name component replaces the item's default name in the tooltip.
            stack.method_57379(class_9334.field_49631, name)
            // Lore is only set when there are lines, so an empty list leaves the stack without a
            // lore component.
            if (lore.isNotEmpty()) stack.method_57379(class_9334.field_49632, class_9290(lore))
            return stack
        }

        /** Customize the name + lore of an existing stack (e.g. a PokemonItem). */
        fun named(stack: class_1799, name: class_2561, lore: List<class_2561> = emptyList()): class_1799 {
            // This changes the given stack in place and returns that same stack, so callers may
            // ignore the return value.
            stack.method_57379(class_9334.field_49631, name)
            if (lore.isNotEmpty()) stack.method_57379(class_9334.field_49632, class_9290(lore))
            return stack
        }
    }
}
