/*
 * Models one shop order with its tickets and optional tracking, converting to and from JSON
 * through the shared jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

/**
 * Only id, bookingDate and tickets lack defaults, so decoding needs those keys; the others fall
 * back to their defaults when absent.
 */
@Serializable
data class OrderResult (
    @SerialName("ID") val id: Long,
    @SerialName("Price") val price: Double? = 0.0,
    @SerialName("Refund") val refund: Double? = 0.0,
    @SerialName("VatRate") val vatRate: Double? = 0.0,
    @SerialName("BookingDate") val bookingDate: String,
    @SerialName("Product") val productType: String? = "",
    @SerialName("CiBoID") val ciBoId: Long? = -1,
    @SerialName("Tracking") val tracking: OrderResultTracking? = null,
    @SerialName("Tickets") val tickets: List<OrderResultTicket>
) {
    fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str: String): OrderResult? {
            return try {
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
