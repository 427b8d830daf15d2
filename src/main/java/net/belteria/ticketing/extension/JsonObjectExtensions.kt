/*
 * Copies a JSON object's primitive entries into a string map and skips nested objects and arrays;
 * a JSON null, being a primitive, becomes the text "null".
 */
package net.belteria.ticketing.extension

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun JsonObject.toStringMap(): Map<String, String> {
    // LinkedHashMap keeps the JSON key order.
    val map = LinkedHashMap<String, String>()
    for ((key, value) in this) {
        (value as? JsonPrimitive)?.let { primitive ->
            map.put(key, primitive.content)
        }
    }
    return map
}
