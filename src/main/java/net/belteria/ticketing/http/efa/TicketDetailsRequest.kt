package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TicketDetail

/**
 * GET of the EFA's ticket details (full URL from the generator); the one ticket is read from the
 * JSON key "ticket".
 */
class TicketDetailsRequest : GetRequest<TicketDetailsRequest.Response>() {
    override val logTag: String = "TicketDetailsRequest"
    /**
     * Empty, since the generated URL the request runs with is already complete.
     */
    override val endPoint: String = ""

    /**
     * The key is lower-case "ticket"; when it is missing, ticketDetail stays null instead of
     * failing the decode.
     */
    @Serializable
    data class Response(
        @SerialName("ticket")
        val ticketDetail: TicketDetail? = null,
    ) : Request.Response {
        /** The EFA answers errors through the HTTP status only. */
        override val error: ResponseError? = null
    }

    override fun getResponseSerializer(): KSerializer<Response> = Response.serializer()
}
