package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.OrderResult

/**
 * POST of the payment's outcome for orders made by [CreateOrderRequest]; the shop answers with
 * those orders, their tickets issued once the payment went through.
 */
class CreateOrderResultRequest(payload: CreateOrderResultPayload) :
    PostRequest<CreateOrderResultPayload, CreateOrderResultRequest.Response>(payload) {
    override val endPoint: String = "Shop/CreateOrderResult"
    override val logTag: String = "CreateOrderResultRequest"

    /**
     * Both fields are optional, so an answer with neither still decodes; the provider maps a
     * missing list to an empty one.
     */
    @Serializable
    data class Response(
        @SerialName("Orders") val orders: List<OrderResult>? = null,
        @SerialName("Error") override val error: ResponseError? = null
    ) : Request.Response

    override fun getPayloadSerializer(): KSerializer<CreateOrderResultPayload> = CreateOrderResultPayload.serializer()
    override fun getResponseSerializer(): KSerializer<Response> = Response.serializer()
}
