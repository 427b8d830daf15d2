package net.belteria.ticketing.blueprint

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.selLanguage

/**
 * A blueprint text: a JSON object of language code to text, or one plain string, which is read
 * as the text of the selected language. JSON only; written as an object.
 */
object DescriptionSerializer : KSerializer<Map<String, String>> {
    /**
     * A class descriptor, although the value is read from either an object or a string.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Description")

    /**
     * Casting to JsonDecoder means any non-JSON format throws ClassCastException. A JSON array
     * yields an empty map instead of an error.
     */
    override fun deserialize(decoder: Decoder): Map<String, String> =
        when (val element = (decoder as JsonDecoder).decodeJsonElement()) {
            is JsonObject -> element.toStringMap()
            is JsonPrimitive -> mapOf(selLanguage to element.content)
            else -> emptyMap()
        }

    /**
     * Always writes an object, so a plain string read in is written back as a one-key object under
     * the selected language.
     */
    override fun serialize(encoder: Encoder, value: Map<String, String>) {
        (encoder as JsonEncoder).encodeJsonElement(JsonObject(value.mapValues { JsonPrimitive(it.value) }))
    }
}
