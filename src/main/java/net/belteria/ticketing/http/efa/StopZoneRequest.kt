package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TicketStop

/**
 * GET request whose response maps the JSON "stops" array onto TicketStop entries; a missing array
 * leaves instances null rather than empty.
 */
class StopZoneRequest : GetRequest<StopZoneRequest.Response>() {

    override val endPoint = ""
    override val logTag = "StopZoneRequest"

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
         * Not in the constructor and marked @Transient, so it is skipped by serialization and,
         * as a val never assigned, stays null.
         */
        @Transient override val error: ResponseError? = null

        companion object {}
    }
}
