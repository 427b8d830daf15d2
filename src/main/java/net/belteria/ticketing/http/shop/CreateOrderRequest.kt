/*
 * Describes a POST call to the shop's order-creation endpoint, with a payload of orders, common
 * options and a voucher code, and a response of order results, a redirect URL, an error and a log
 * message. The class gives PostRequest the endpoint path, a log tag and the serializers for both
 * directions. The Response can also be written to and read from JSON on its own through
 * jsonTicketingParser.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.jsonTicketingParser
import net.belteria.ticketing.data.shop.CommonOption
import net.belteria.ticketing.data.shop.LogMessage
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.OrderResult

class CreateOrderRequest(
    payload: CreateOrderRequest.Payload,
) : PostRequest<CreateOrderRequest.Payload, CreateOrderRequest.Response>(payload) {

    override val endPoint: String = "Shop/CreateOrder"
    override val logTag: String = "CreateOrderRequest"

    override fun getPayloadSerializer(): KSerializer<Payload> =
        Payload.serializer()
    override fun getResponseSerializer(): KSerializer<Response> =
        Response.serializer()

    /**
     * SerialName maps each field to its wire key, so orders is sent as "Purchase". The defaults
     * let a Payload be built with no arguments.
     */
    @Serializable
    data class Payload(
        @SerialName("Purchase")
        val orders: List<Order> = emptyList(),
        @SerialName("CommonOptions")
        val commonOptions: List<CommonOption> = emptyList(),
        @SerialName("Voucher")
        val voucherCode: String = ""
    )

    /**
     * Orders and redirectUrl fall back to null when their keys are absent.
     */
    @Serializable
    data class Response(
        @SerialName("Orders")
        val orders: List<OrderResult>? = null,
        @SerialName("RedirectUrl")
        val redirectUrl: String? = null,
        @SerialName("Error")
        override val error: ResponseError?,
        @SerialName("LogMessage")
        val logMessage: LogMessage?,
    ) : Request.Response {
        // Uses the same parser and serializer as fromJson, so its output matches what fromJson
        // reads.
        fun toJson(): String {
            return jsonTicketingParser.encodeToString(Response.serializer(), this)
        }

        companion object {
            /**
             * Any failure is caught, such as malformed JSON or a field of the wrong type, and null
             * is returned, so callers cannot tell the cause.
             */
            fun fromJson(str: String): Response? {
                return try {
                    jsonTicketingParser.decodeFromString(Response.serializer(), str)
                } catch (e: Throwable) {
                    null
                }
            }
        }
    }
}
