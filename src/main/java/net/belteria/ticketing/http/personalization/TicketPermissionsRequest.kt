/*
 * Defines a GET request that decodes its reply into TicketEntitlement entries, with the same
 * response shape and serializer wiring as TicketEntitlementRequest.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.personalization.TicketEntitlement

class TicketPermissionsRequest: GetRequest<TicketPermissionsRequest.Response>() {
    /**
     * The entries are read from the "value" key and default to an empty list when that key is
     * missing.
     */
    @Serializable
    data class Response(
        @SerialName("value")
        val entitlements: List<TicketEntitlement> = emptyList()
    ) : Request.Response {
        override var error: ResponseError? = null
    }
    override val endPoint = ""
    override val logTag: String = "TicketPermissionsRequest"
    /**
     * Returns the generated serializer for Response, which the base request uses to decode the
     * reply.
     */
    override fun getResponseSerializer(): KSerializer<Response> =
        Response.serializer()
}
