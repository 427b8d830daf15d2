/*
 * Describes a GET request to the OData/Trip endpoint. The base request class decodes the reply
 * with the serializer of the nested Response type, which wraps the list of trips.
 */
package net.belteria.personalization.http.requests.booking_on_demand

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.personalization.data.BookingOnDemandTrip

class BookingOnDemandTripsRequest : GetRequest<BookingOnDemandTripsRequest.Response>() {

    override val endPoint: String
        get() = "OData/Trip"

    override val logTag: String
        get() = "BookingOnDemandTripsRequest"

    override fun getResponseSerializer(): KSerializer<Response> {
        return Response.serializer()
    }

    @Serializable
    data class Response(
        @SerialName("value")
        val trips: List<BookingOnDemandTrip> = emptyList()
    ) : Request.Response {
        override var error: ResponseError? = null
            private set
    }
}
