/*
 * Builds the mod's chat text: a bracketed coloured prefix, prefixed or plain coloured messages,
 * clickable command links with hover text, and a one-line pokemon summary string; msg and raw
 * share the same default colour.
 */
package dev.cannon.pokepinks.util

import com.cobblemon.mod.common.pokemon.Pokemon

import java.util.Locale

import net.minecraft.class_124
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_5250

object Texts {
    val PREFIX: class_5250 = class_2561.method_43470("")
        .method_10852(class_2561.method_43470("[").method_27692(class_124.field_1063))
        .method_10852(class_2561.method_43470("PokePinks").method_27695(class_124.field_1076, class_124.field_1067))
        .method_10852(class_2561.method_43470("] ").method_27692(class_124.field_1063))

    /**
     * Appends to a copy of PREFIX, so repeated calls never pile text onto the shared prefix
     * object.
     */
    fun msg(text: String, color: class_124 = class_124.field_1080): class_5250 =
        PREFIX.method_27661().method_10852(class_2561.method_43470(text).method_27692(color))

    fun raw(text: String, color: class_124 = class_124.field_1080): class_5250 =
        class_2561.method_43470(text).method_27692(color)

    fun clickable(text: String, command: String, hover: String, color: class_124): class_5250 =
        class_2561.method_43470(text).method_27694 {
            it.method_10977(color)
                .method_10958(class_2558(class_2558.class_2559.field_11750, command))
                .method_10949(class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hover)))
        }

    /** Humanizes a pokemon for chat, e.g. "Shiny Iron Valiant Lv.75 holding Choice Scarf". */
    fun describe(pokemon: Pokemon): String {
        val shiny = if (pokemon.shiny) "Shiny " else ""
        // Only the first character is uppercased, so a species name "pikachu" becomes "Pikachu"
        // and yields "Pikachu Lv.5" when unshiny and holding nothing.
        val species = pokemon.species.name
            .replaceFirstChar { it.uppercase(Locale.ROOT) }
        val held = pokemon.heldItem()
        // The holding clause is added only when the held stack is non-empty.
        val heldPart = if (!held.method_7960()) " holding ${held.method_7964().string}" else ""
        return "$shiny$species Lv.${pokemon.level}$heldPart"
    }
}
