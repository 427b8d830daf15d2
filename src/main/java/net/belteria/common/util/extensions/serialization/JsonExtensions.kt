/*
 * Converts untyped maps and values into kotlinx.serialization JSON trees and text, recursing
 * through nested maps, iterables and arrays.
 */
package net.belteria.common.util.extensions.serialization

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun Map<*, *>.toJsonString(): String {
    val jsonObject = toJsonObject()
    return Json.encodeToString(jsonObject)
}

fun Map<*, *>.toJsonObject(): JsonObject =
    JsonObject(
        entries.associate { (key, value) ->
            val jsonKey = key.toString()
            val jsonValue = value.toJsonElement()
            jsonKey to jsonValue
        }
    )

fun Any?.toJsonElement(): JsonElement =
    when (this) {
        null -> JsonNull
        is Number -> JsonPrimitive(this)
        is String -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Map<*, *> -> this.toJsonObject()
        is Iterable<*> -> JsonArray(this.map { it.toJsonElement() })
        is Array<*> -> JsonArray(this.map { it.toJsonElement() })
        else -> JsonPrimitive(this.toString())
    }
