package net.belteria.ticketing.http.efa

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.TariffRegion

/**
 * GET of the EFA's tariff scope (full URL from the generator); the regions are read from
 * "tariffRegions", null when absent.
 */
class TariffScopeRequest : GetRequest<TariffScopeRequest.Response>() {
    override val logTag: String = "TariffScopeRequest"
    /**
     * Empty, since the generated URL the request runs with is already complete.
     */
    override val endPoint: String = ""

    /**
     * tariffRegions defaults to null, so an answer without that key still decodes.
     */
    @Serializable
    data class Response(
        val tariffRegions: List<TariffRegion>? = null,
    ) : Request.Response {
        /** The EFA answers errors through the HTTP status only. */
        override val error: ResponseError? = null
    }

    override fun getResponseSerializer(): KSerializer<Response> = Response.serializer()
}
