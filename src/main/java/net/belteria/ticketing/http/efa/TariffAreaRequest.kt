package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TicketDetail

/**
 * GET request reading the JSON "tickets" array into TicketDetail entries; an absent array leaves
 * ticketDetails null, not an empty list.
 */
class TariffAreaRequest : GetRequest<TariffAreaRequest.Response>() {

    override val endPoint = ""
    override val logTag = "TariffAreaRequest"

    /**
     * Each call builds the generated serializer for Response; the base request uses it to decode
     * the body.
     */
    override fun getResponseSerializer(): KSerializer<Response> {
        return Response.serializer()
    }

    @Serializable
    data class Response(
        @SerialName("tickets")
        val ticketDetails: List<TicketDetail>? = null
    ): Request.Response {
        /**
         * Outside the constructor and marked @Transient, so serialization ignores it, and as a val
         * that is never assigned it is always null.
         */
        @Transient override val error: ResponseError? = null

        companion object {}
    }
}
