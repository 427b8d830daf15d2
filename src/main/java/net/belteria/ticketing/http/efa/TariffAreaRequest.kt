package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TicketDetail

/**
 * GET request reading the JSON "tickets" array into TicketDetail entries; an absent array leaves
 * ticketDetails null, not an empty list.
 */
class TariffAreaRequest : GetRequest<TariffAreaRequest.Response>() {

    private val endPoint = ""
    private val logTag = "TariffAreaRequest"

    override fun getEndPoint(): String {
        return endPoint
    }

    override fun getLogTag(): String {
        return logTag
    }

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
         * Outside the constructor, so serialization ignores it and getError returns null unless
         * another path assigns it.
         */
        private var error: ResponseError? = null

        override fun getError() = error

        companion object {}
    }
}
