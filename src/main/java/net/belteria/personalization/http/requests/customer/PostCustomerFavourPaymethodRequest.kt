/*
 * Describes a POST request that sends FavourPaymethodData to the FavourPaymethod path under a base
 * endpoint the caller supplies. The base class gets the payload from the constructor and relies on
 * the two serializer methods to encode it and decode a FavourPaymethodResult.
 */
package net.belteria.personalization.http.requests.customer

import kotlinx.serialization.KSerializer

import net.belteria.common.http.base.PostRequest
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult

class PostCustomerFavourPaymethodRequest(
    baseEndpoint: String,
    dto: FavourPaymethodData
) :
    PostRequest<FavourPaymethodData, FavourPaymethodResult>(payload = dto) {

    /**
     * Set once at construction; for example, the base "Customer" gives "Customer/FavourPaymethod".
     */
    override val endPoint: String =
        "$baseEndpoint/FavourPaymethod"

    override val logTag: String
        get() = "PostCustomerFavourPaymethodRequest"

    override fun getPayloadSerializer(): KSerializer<FavourPaymethodData> {
        return FavourPaymethodData.serializer()
    }

    override fun getResponseSerializer(): KSerializer<FavourPaymethodResult> {
        return FavourPaymethodResult.serializer()
    }
}
