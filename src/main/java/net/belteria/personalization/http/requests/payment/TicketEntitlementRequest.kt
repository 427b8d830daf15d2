/*
 * Describes a GET call whose response body lists ticket entitlements under the JSON key "value".
 * The Response serializer is handed to the GetRequest base for decoding.
 */
package net.belteria.personalization.http.requests.payment

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.personalization.data.TicketEntitlement

class TicketEntitlementRequest : GetRequest<TicketEntitlementRequest.Response>() {
    override val logTag: String = "TicketEntitlementRequest"
    override val endPoint: String = ""

    override fun getResponseSerializer(): KSerializer<Response> = Response.serializer()

    /**
     * If the "value" key is missing, the entitlements default to an empty list.
     */
    @Serializable
    data class Response(
        @SerialName("value") val entitlements: List<TicketEntitlement> = emptyList()
    ) : Request.Response {
        // Starts as null for every decoded response.
        override var error: ResponseError? = null
    }
}
