package net.belteria.ticketing.http.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.OrderResultTracking
import net.belteria.ticketing.jsonTicketingParser

/**
 * The shop's details of a CiBo order: the order with its tickets and the tracked trip; both are
 * null when the shop answers with an [error].
 */
@Serializable
data class CiBoTicketDetails(
    @SerialName("Order") val order: OrderResult? = null,
    @SerialName("Tracking") val tracking: OrderResultTracking? = null,
    @SerialName("Error") override val error: ResponseError? = null
) : Request.Response {
    /**
     * Writes the whole answer, error included, with the library's parser; order and tracking may
     * be absent.
     */
    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)
}
