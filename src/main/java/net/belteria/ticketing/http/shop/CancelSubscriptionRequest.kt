/*
 * Sends a ticket id to Shop/CancelSubscription and reads back a success flag with an optional
 * error. Payload and Response map their properties to capitalized JSON keys, and Response can also
 * be turned into and read back from a JSON string with the shared ticketing parser.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.jsonTicketingParser

class CancelSubscriptionRequest(payload: Payload) :
    PostRequest<CancelSubscriptionRequest.Payload, CancelSubscriptionRequest.Response>(payload) {

    override val endPoint = "Shop/CancelSubscription"
    override val logTag = "CancelSubscriptionRequest"

    @Serializable
    data class Payload(
        @SerialName("TicketID")
        val ticketId: String = "",
    )

    @Serializable
    data class Response(
        @SerialName("Success")
        val success: Boolean = false,
        @SerialName("Error")
        override val error: ResponseError?
    ) : Request.Response {
        fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

        companion object {
            // runCatching turns any decoding exception into null, so malformed input yields null
            // instead of throwing.
            fun fromJson(str: String): Response? =
                runCatching { jsonTicketingParser.decodeFromString(serializer(), str) }.getOrNull()
        }

    }

    override fun getPayloadSerializer() = Payload.serializer()
    override fun getResponseSerializer() = Response.serializer()
}
