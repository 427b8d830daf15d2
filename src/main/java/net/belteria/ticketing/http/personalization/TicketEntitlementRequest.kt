/*
 * Describes a GET request whose reply is decoded into a list of TicketEntitlement entries, using
 * the kotlinx.serialization serializer this class hands to its base request.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.personalization.TicketEntitlement

class TicketEntitlementRequest: GetRequest<TicketEntitlementRequest.Response>() {
    /**
     * The JSON key "value" fills entitlements, and a reply without that key decodes to an empty
     * list rather than failing.
     */
    @Serializable
    data class Response(
        @SerialName("value")
        val entitlements: List<TicketEntitlement> = emptyList()
    ) : Request.Response {
        /**
         * Starts as null on each decoded response and is mutable, so an error can be attached
         * after decoding.
         */
        override var error: ResponseError? = null
    }

    override val endPoint = ""
    override val logTag: String = "TicketEntitlementRequest"
    override fun getResponseSerializer(): KSerializer<Response> =
        Response.serializer()
}
