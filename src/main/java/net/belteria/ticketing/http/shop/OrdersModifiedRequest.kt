/*
 * Models a POST to "Shop/OrdersModified" that sends a timestamp and gets back whether orders
 * changed since then, plus an optional error. The PostRequest base takes the two serializers given
 * here to encode the payload and decode the reply.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.jsonTicketingParser

class OrdersModifiedRequest(payload: Payload) :
    PostRequest<OrdersModifiedRequest.Payload, OrdersModifiedRequest.Response>(payload) {

    /**
     * The date is written as an ISO 8601 string under the key "Since".
     */
    @Serializable
    data class Payload(
        @SerialName("Since")
        @Serializable(with = ISO8601DateTimeSerializer::class)
        var since: DateTime
    )

    /**
     * A missing "Changed" key decodes as null, not false.
     */
    @Serializable
    data class Response(
        @SerialName("Changed")
        val hasChanged: Boolean? = null,

        @SerialName("Error")
        override val error: ResponseError?
    ) : Request.Response {
        fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

        companion object {
            // Returns null on any Throwable, so malformed JSON and decode failures look the same
            // to callers.
            fun fromJson(str: String) = try {
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (t: Throwable) {
                null
            }
        }
    }

    override fun getPayloadSerializer(): KSerializer<Payload> = Payload.serializer()
    override fun getResponseSerializer(): KSerializer<Response> = Response.serializer()

    override val endPoint: String = "Shop/OrdersModified"
    override val logTag: String = "OrdersModifiedRequest"
}
