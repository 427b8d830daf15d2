/*
 * Fetches the user's payment providers with a plain GET. The list is unwrapped from the OData
 * envelope that Response models.
 */
package net.belteria.personalization.http.requests.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.personalization.data.UserPaymentProvider

/**
 * GET request for the payment providers set up for the user.
 */
class UserPaymentProviderRequest : GetRequest<UserPaymentProviderRequest.Response>() {

    override val endPoint: String = "OData/UserPaymentProvider"
    override val logTag: String = "UserPaymentProviderRequest"
    override fun getResponseSerializer() = Response.serializer()

    /**
     * The providers arrive under the OData key "value"; a reply without that key decodes to an
     * empty list.
     */
    @Serializable
    data class Response(@SerialName("value") val providers: List<UserPaymentProvider> = emptyList())
}
