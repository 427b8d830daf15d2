/*
 * Maps the Status enum to and from a bare integer equal to the constant's ordinal. Reordering or
 * inserting constants changes which number each status uses.
 */
package net.belteria.personalization.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object StatusSerializer : KSerializer<net.belteria.personalization.enums.Status> {
    /**
     * A primitive INT descriptor named "Status" makes the value appear as a plain number in the
     * encoded output.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Status", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): net.belteria.personalization.enums.Status {
        val status = Int.serializer().deserialize(decoder)
        // An out-of-range number, for example one past the last ordinal, becomes Undefined rather
        // than raising a decoding error.
        return net.belteria.personalization.enums.Status.values()
            .firstOrNull { it.ordinal == status }
            ?: net.belteria.personalization.enums.Status.Undefined
    }

    override fun serialize(
        encoder: Encoder,
        value: net.belteria.personalization.enums.Status
    ) {
        // Writes the ordinal, so a value encoded here and decoded by this serializer gives back
        // the same constant.
        Int.serializer().serialize(encoder, value.ordinal)
    }
}
