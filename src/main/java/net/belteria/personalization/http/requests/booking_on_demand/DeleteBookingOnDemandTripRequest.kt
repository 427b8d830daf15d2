/*
 * Deletes one booking-on-demand trip by its id. The id goes into the OData key of the path, and
 * run prefixes the base URL to that path. The request sends a null body and has no answer
 * serializer, so only the outcome counts.
 */
package net.belteria.personalization.http.requests.booking_on_demand

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonDeleteHttpRequest

/**
 * DELETE of the trip with the given id, without body; any 2xx answer means it was deleted.
 */
class DeleteBookingOnDemandTripRequest(bookingId: String) : JsonDeleteHttpRequest<String?>(null) {

    override val path: String = "/OData/Trip($bookingId)"
    override val logTag: String = "DeleteBookingOnDemandTripRequest"
    override val payloadSerializer: KSerializer<String?> = String.serializer().nullable
    /**
     * With no serializer, the response body is never decoded.
     */
    override val responseSerializer: KSerializer<Unit>? = null

    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<Unit> = run(baseUrl + path, null, auth)
}
