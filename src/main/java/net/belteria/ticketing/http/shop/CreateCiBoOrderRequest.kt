/*
 * Describes a POST call to Shop/CreateCiBoOrder, giving the base PostRequest the payload,
 * endpoint, log tag and the serializers for Payload and Response. Response can also be read from
 * or written to JSON directly with jsonTicketingParser.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.jsonTicketingParser

class CreateCiBoOrderRequest(payload: Payload): PostRequest<CreateCiBoOrderRequest.Payload, CreateCiBoOrderRequest.Response>(payload) {

    override val endPoint: String = "Shop/CreateCiBoOrder"

    override val logTag: String = "CreateCiBoOrderRequest"

    override fun getPayloadSerializer(): KSerializer<Payload> = Payload.serializer()

    override fun getResponseSerializer(): KSerializer<Response> = Response.serializer()

    /**
     * Each field is nullable and defaults to null, so callers set only what a call needs;
     * payPalRequestId is a var and can be filled in after construction.
     */
    @Serializable
    data class Payload(

        @SerialName("IsCancel")
        val isCancel: Boolean? = null,

        @SerialName("PayID")
        val payID: String? = null,

        @SerialName("SubjectID")
        val subjectId: String? = null,

        @SerialName("Client")
        val client: String? = null,

        @SerialName("PayPalRequestId")
        var payPalRequestId: String? = null,
    )


    /**
     * orderId falls back to 0 when OrderID is absent, while error has no default value.
     */
    @Serializable
    data class Response(
        @SerialName("OrderID")
        val orderId: Long = 0,
        @SerialName("RedirectUrl")
        val redirectUrl: String? = null,
        @SerialName("Error")
        override val error: ResponseError?
    )  : Request.Response {

        companion object {
            /**
             * Any Throwable from decoding, such as malformed JSON, becomes null, so callers check
             * for null instead of catching.
             */
            fun fromJson(str: String): Response? {
                return try {
                    jsonTicketingParser.decodeFromString(deserializer = serializer(), string = str)
                } catch (ex: Throwable) {
                    null
                }
            }
        }

        fun toJson() = jsonTicketingParser.encodeToString(serializer(), this)
    }
}
