/*
 * Fetches saved tickets through the Ktor GET base class using a fixed OData query, then decodes
 * the "value" array of the reply into PersonalizationTicket objects.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequestKtor
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.ticketing.data.personalization.PersonalizationTicket

class GetSavedExternalProductsRequest : GetRequestKtor<GetSavedExternalProductsRequest.Response>() {
    /**
     * The query requests a total count, keeps only tickets whose Usage is 2, sorts them newest
     * Created first and skips none; the dollar signs are escaped so Kotlin does not read them as
     * templates.
     */
    override val endPoint: String = "OData/Ticket/?\$count=true&\$filter=(Usage eq 2)&\$orderby=Created desc&\$skip=0"
    override val logTag: String = "GetSavedExternalProductsRequest"
    override fun getResponseSerializer(): KSerializer<Response> = Response.serializer()

    @Serializable
    data class Response(
        @SerialName("value")
        val tickets: List<PersonalizationTicket> = emptyList()
    ): Request.Response {
        // Required by Request.Response; it starts null and stays mutable so it can be set after
        // construction.
        override var error: ResponseError? = null
    }
}
