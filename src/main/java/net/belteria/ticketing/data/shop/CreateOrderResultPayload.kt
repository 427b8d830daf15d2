/*
 * Maps a JSON payload with capitalized keys onto four order-result fields, all kept as strings,
 * encoding and decoding through the shared jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class CreateOrderResultPayload(
    @SerialName("IsCanceled") val isCanceled: String = "",
    @SerialName("PaymentID") val paymentId: String = "",
    @SerialName("TicketFormat") val ticketFormat: String = "",
    @SerialName("TicketOderIDs") val ticketOrderIds: String = ""
) {

    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

    companion object {

        // Returns null when decoding throws, for example on malformed JSON.
        fun fromJson(str: String): CreateOrderResultPayload? = runCatching { jsonTicketingParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
