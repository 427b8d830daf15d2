package net.belteria.personalization.http.requests.booking_on_demand

import net.belteria.common.http.base.PostRequest
import net.belteria.personalization.data.BookingOnDemandTrip

/**
 * POST request that adds a trip; the server answers with the stored trip and its ID.
 */
class AddBookingOnDemandTripRequest(trip: BookingOnDemandTrip) :
    PostRequest<BookingOnDemandTrip, BookingOnDemandTrip>(trip) {
    /**
     * Relative to the base URL given to run. The same serializer writes the trip and reads the
     * server's reply.
     */
    override val endPoint: String = "OData/Trip"
    override val logTag: String = "AddBookingOnDemandTripRequest"
    override fun getPayloadSerializer() = BookingOnDemandTrip.serializer()
    override fun getResponseSerializer() = BookingOnDemandTrip.serializer()
}
