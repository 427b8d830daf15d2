/*
 * Defines a GET request whose JSON reply holds a ticket list; the base class parses the body using
 * the serializer returned below.
 */
package net.belteria.ticketing.http.efa

import kotlinx.serialization.SerialName
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TicketDetail

class TicketProductRequest : GetRequest<TicketProductRequest.Response>() {
    override val logTag: String = "TicketProductRequest"
    override val endPoint: String = ""

    /**
     * A reply with no "tickets" key leaves ticketDetails null, not empty, so callers must check
     * for null.
     */
    @kotlinx.serialization.Serializable
    data class Response(
        @SerialName("tickets")
        val ticketDetails: List<TicketDetail>? = null,
    ) : Request.Response {
        override val error: ResponseError? = null

        internal companion object
    }

    /**
     * Returns the serializer for this class's own Response, matching the type given to GetRequest.
     */
    override fun getResponseSerializer() = Response.serializer()
}
