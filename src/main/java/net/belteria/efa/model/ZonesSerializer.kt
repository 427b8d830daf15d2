/*
 * Converts zones between JSON and a list of string lists: encoding uses the stock nested list
 * serializer, while decoding also accepts loose input.
 */
package net.belteria.efa.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.logger.Logging

@OptIn(ExperimentalSerializationApi::class)
object ZonesSerializer : KSerializer<List<List<String>>> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("zones")

    override fun serialize(encoder: Encoder, value: List<List<String>>) {
        ListSerializer(ListSerializer(String.serializer())).serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): List<List<String>> {
        // Requires a JSON decoder; a top-level value that is not an array, such as an object or
        // null, decodes to an empty list.
        val resp = (decoder as JsonDecoder).decodeJsonElement().let { it as? JsonArray } ?: return emptyList()
        if(resp.isEmpty()) return emptyList()
        // For example, ["a",["b","c"],null] decodes to [["a"],["b","c"]], because a JSON null has
        // no content and is dropped.
        return resp.mapNotNull {
            if(it is JsonArray) {
                // Inner items must be primitives; a nested array or object here throws instead of
                // being skipped.
                it.map { it.jsonPrimitive.content }
            } else if(it is JsonPrimitive) {
                // A single zone given as a plain value becomes a one-element list
                it.contentOrNull?.let { listOf(it) }
            } else {
                // Objects are logged and left out of the result.
                Logging.logger("Zone.kt").error { "Unexpected input on zones json." }
                null
            }
        }
    }
}
