package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.common.http.URLBuilder
import net.belteria.common.http.auth.BearerTokenAuth
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.http.requests.booking_on_demand.AddBookingOnDemandTripRequest
import net.belteria.personalization.http.requests.booking_on_demand.BookingOnDemandTripsRequest
import net.belteria.personalization.http.requests.booking_on_demand.DeleteBookingOnDemandTripRequest

/**
 * The booking-on-demand trip calls of the personalization server. Each returns the server's answer
 * or the error of the request (null on success), never throws.
 */
class BookingOnDemandTripsManager {

    /** The user's trips whose TripDate is at or after minDateTime, which is sent as given. */
    suspend fun requestBookingOnDemandTrips(
        accessToken: String,
        minDateTime: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<List<BookingOnDemandTrip>?, BelteriaError?> {
        val request = BookingOnDemandTripsRequest()
        // Trailing slashes are trimmed so exactly one separates base and endpoint: base "h//" and
        // endpoint "E" give "h/E".
        val url = URLBuilder(mainRequestParameters.baseUrl.trimEnd('/') + "/" + request.endPoint)
        // minDateTime is inserted unquoted and unchecked, so it must already be a literal the
        // server can compare with TripDate.
        url.parameters.append("\$filter", "TripDate ge $minDateTime")
        val result = request.run(accessToken = accessToken, url = url.buildString())
        // When the request returned no data, the trips are null and the error explains why.
        return Pair(result.data?.trips, result.error())
    }

    /** The trip as the server stored it, with its ID. */
    suspend fun addBookingOnDemandTrip(
        accessToken: String,
        bookingOnDemandTrip: BookingOnDemandTrip,
        mainRequestParameters: MainRequestParameters
    ): Pair<BookingOnDemandTrip?, BelteriaError?> {
        val result = AddBookingOnDemandTripRequest(bookingOnDemandTrip).run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        return Pair(result.data, result.error())
    }

    /** True when the server deleted the trip; false and the error otherwise. */
    suspend fun deleteBookingOnDemandTrip(
        accessToken: String,
        bookingId: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<Boolean, BelteriaError?> {
        // Unlike the other calls, this request takes a BearerTokenAuth. It returns no data, so
        // only the error is looked at.
        val error = DeleteBookingOnDemandTripRequest(bookingId).run(mainRequestParameters.baseUrl, BearerTokenAuth(accessToken)).error()
        // Deleted exactly when there is no error; the two values never contradict each other.
        return Pair(error == null, error)
    }
}
