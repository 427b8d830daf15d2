package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TicketStop

/**
 * GET request whose response maps the JSON "stops" array onto TicketStop entries; a missing array
 * leaves instances null rather than empty.
 */
class StopZoneRequest : GetRequest<StopZoneRequest.Response>() {

    private val endPoint = ""
    private val logTag = "StopZoneRequest"

    override fun getEndPoint(): String {
        return endPoint
    }

    override fun getLogTag(): String {
        return logTag
    }

    override fun getResponseSerializer(): KSerializer<Response> {
        return Response.serializer()
    }

    /**
     * Returns null because a GET request sends no body to serialize.
     */
    override fun getPayloadSerializer(): KSerializer<Any>? {
        return null
    }

    @Serializable
    data class Response(
        @SerialName("stops")
        val instances: List<TicketStop>? = null
    ): Request.Response {
        /**
         * Never assigned here and not in the constructor, so it is skipped by serialization and
         * getError stays null unless set elsewhere.
         */
        private var error: ResponseError? = null

        override fun getError() = error

        companion object {}
    }
}
