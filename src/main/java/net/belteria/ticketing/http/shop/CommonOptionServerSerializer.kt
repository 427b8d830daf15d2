/*
 * Serializes and deserializes a list of CommonOption by delegating to the standard list
 * serializer; decoding also rebuilds each element.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.ticketing.data.shop.CommonOption

object CommonOptionServerSerializer: KSerializer<List<CommonOption>> {
    /**
     * Reuses the plain list descriptor, so the encoded shape matches an ordinary list of
     * CommonOption.
     */
    override val descriptor: SerialDescriptor = ListSerializer(CommonOption.serializer()).descriptor

    override fun deserialize(decoder: Decoder): List<CommonOption> {
        val commonOptions =
                ListSerializer(CommonOption.serializer())
                        .deserialize(decoder)

        // Each decoded option is rebuilt from only its key and value.
        return commonOptions.map { CommonOption(it.key, it.value) }
    }

    override fun serialize(encoder: Encoder, value: List<CommonOption>) {
        // Encoding passes the list through unchanged.
        return ListSerializer(CommonOption.serializer()).serialize(encoder, value)
    }
}
