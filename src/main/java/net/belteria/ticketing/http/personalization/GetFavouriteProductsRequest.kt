/*
 * Describes a GET request whose JSON reply is decoded into PersonalizationTicket objects taken
 * from the "value" array.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.request.GetHttpRequest
import net.belteria.ticketing.data.personalization.PersonalizationTicket

class GetFavouriteProductsRequest : GetHttpRequest<GetFavouriteProductsRequest.Response>() {
    override val logTag: String = "GetFavouriteProductsRequest"

    override val responseSerializer: KSerializer<Response> = Response.serializer()

    /**
     * A reply with no "value" field decodes to an empty list instead of failing, because the field
     * has a default.
     */
    @Serializable
    data class Response(
        @SerialName("value")
        val tickets: List<PersonalizationTicket> = emptyList()
    )
}
