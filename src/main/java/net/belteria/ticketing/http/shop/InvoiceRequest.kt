package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.client.BelteriaHttpResponseDataType
import net.belteria.common.http.request.JsonPostHttpRequest

/**
 * POST of an order's id; the shop answers with the order's invoice as PDF bytes, which come back
 * undecoded in the result's response.
 */
class InvoiceRequest(orderId: Long) : JsonPostHttpRequest<InvoiceRequest.Payload, Unit>(Payload(orderId)) {
    /**
     * Leading slash, because the caller joins it to the shop URL after trimming that URL's
     * trailing slash.
     */
    override val path: String = "/Shop/Invoice"
    override val logTag: String = "InvoiceRequest"
    /**
     * The body is kept as raw bytes, so no JSON is decoded and responseSerializer stays null.
     */
    override val httpResponseReturnType = BelteriaHttpResponseDataType.BYTE_ARRAY
    override val payloadSerializer: KSerializer<Payload> = Payload.serializer()
    override val responseSerializer: KSerializer<Unit>? = null

    @Serializable
    data class Payload(@SerialName("ID") val id: Long)
}
