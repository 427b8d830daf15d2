/*
 * Converts between a JSON object and a Map<String, String>. It works only through the Json format,
 * since both directions cast the decoder or encoder to its JSON type and throw otherwise.
 */
package net.belteria.ticketing.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * This Serializer lets you serialize/deserialize a JSON object of string
 * values to a Kotlin Map<String, String> type
 */
object StringMapSerializer : KSerializer<Map<String, String>> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Properties")

    override fun deserialize(decoder: Decoder): Map<String, String> {
        val jsonInput = decoder as JsonDecoder

        // Only primitive values are kept, as their text, so {"a":1,"b":{"c":2}} decodes to {a=1}.
        // JSON null is a primitive whose content is "null", so it survives as that string.
        @Suppress("UNCHECKED_CAST")
        return jsonInput.decodeJsonElement()
                .jsonObject
                .entries
                .associate { entry -> entry.key to (entry.value as? JsonPrimitive)?.content }
                .filterValues { it != null }
                as Map<String, String>
    }

    override fun serialize(encoder: Encoder, value: Map<String, String>) {
        val jsonOutput = encoder as JsonEncoder

        // Values are written as JSON strings, so a decoded 1 is re-encoded as "1".
        jsonOutput.encodeJsonElement(JsonObject(value.mapValues { (_, value) -> JsonPrimitive(value) }))
    }
}
