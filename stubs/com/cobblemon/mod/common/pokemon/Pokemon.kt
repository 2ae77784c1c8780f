// Stand-in for the Pokemon mod's Pokemon and species. A Pokemon saves every field it holds to JSON
// and loads it back.
package com.cobblemon.mod.common.pokemon

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_5455

class Species(val name: String, val labels: Set<String>) {
    /**
     * Any name becomes the path here, because this identifier checks nothing; Minecraft's
     * identifier throws on characters outside its allowed set, such as spaces or capitals.
     */
    val resourceIdentifier = class_2960("cobblemon", name.lowercase())
}

class Pokemon {
    var uuid: UUID = UUID.randomUUID()
    lateinit var species: Species
    var level = 1
    var shiny = false
    var held: class_1799 = class_1799.field_8037

    fun heldItem() = held
    fun getDisplayName() = class_2561.method_43470(species.name.replaceFirstChar(Char::uppercase))

    fun saveToJSON(registryAccess: class_5455, json: JsonObject): JsonObject = json.apply {
        addProperty("UUID", uuid.toString())
        addProperty("Species", species.name)
        add("Labels", JsonArray().apply { species.labels.forEach(::add) })
        addProperty("Level", level)
        addProperty("Shiny", shiny)
        if (!held.method_7960()) addProperty("HeldItem", held.item.id)
    }

    fun loadFromJSON(registryAccess: class_5455, json: JsonObject) = apply {
        uuid = UUID.fromString(json["UUID"].asString)
        species = Species(json["Species"].asString, json["Labels"].asJsonArray.map { it.asString }.toSet())
        level = json["Level"].asInt
        shiny = json["Shiny"].asBoolean
        held = json["HeldItem"]?.let { class_1799(class_1792(it.asString)) } ?: class_1799.field_8037
    }
}
