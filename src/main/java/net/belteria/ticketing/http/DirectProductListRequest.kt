package net.belteria.ticketing.http

import kotlinx.serialization.KSerializer
import net.belteria.common.http.base.GetRequest

/**
 * GET of the direct product list, run with the full URL. It has the shape of the trip-result list
 * (a JSON object whose "Products" holds the parent blueprints), so it decodes into that Response.
 */
class DirectProductListRequest : GetRequest<TripResultProductListRequest.Response>() {

    /**
     * Empty, so nothing is appended to the full URL the request runs with.
     */
    override val endPoint: String = ""

    override val logTag: String = "DirectProductListRequest"

    /**
     * A change to the trip-result Response changes what this request decodes.
     */
    override fun getResponseSerializer(): KSerializer<TripResultProductListRequest.Response> =
        TripResultProductListRequest.Response.serializer()
}
