/*
 * Encodes PaymentMethod as a bare integer equal to the constant's ordinal and decodes it the same
 * way. Declaration order of the enum constants is therefore part of the wire format.
 */
package net.belteria.personalization.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import net.belteria.personalization.enums.PaymentMethod

internal object PaymentMethodSerializer : KSerializer<PaymentMethod> {
    /**
     * Declared as a primitive INT, so formats such as JSON write a number, not an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): PaymentMethod {
        val id = Int.serializer().deserialize(decoder)
        // An id with no matching ordinal, such as -1, decodes to Unspecified instead of failing.
        return PaymentMethod.values().firstOrNull { it.ordinal == id }
            ?: PaymentMethod.Unspecified
    }

    override fun serialize(encoder: Encoder, value: PaymentMethod) {
        Int.serializer().serialize(encoder, value.ordinal)
    }
}
