/*
 * Lets kotlinx.serialization store a DateTime as a single string built by ISO8601Formatter and
 * read it back through the same formatter.
 */
package net.belteria.common.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ISO8601DateTimeSerializer : KSerializer<DateTime> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "ISO8601DateTimeSerializer", PrimitiveKind.STRING
    )

    override fun serialize(encoder: Encoder, value: DateTime) {
        String.serializer().serialize(encoder, ISO8601Formatter.format(value))
    }

    override fun deserialize(decoder: Decoder): DateTime {
        val str = String.serializer().deserialize(decoder)
        // A null parse result becomes an IllegalArgumentException, so bad input stops decoding
        // instead of producing a null DateTime.
        return ISO8601Formatter.parse(str) ?: throw IllegalArgumentException("Could not parse \"${str}\"")
    }
}
