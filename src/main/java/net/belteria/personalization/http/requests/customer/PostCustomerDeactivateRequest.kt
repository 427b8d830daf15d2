/*
 * Describes a POST request that sends DeactivationData to the Deactivate path under a base
 * endpoint the caller supplies. The base class takes the payload through its constructor and uses
 * the two serializer methods to encode it and decode a DeactivationResult.
 */
package net.belteria.personalization.http.requests.customer

import kotlinx.serialization.KSerializer

import net.belteria.common.http.base.PostRequest
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult

class PostCustomerDeactivateRequest(
    baseEndpoint: String,
    dto: DeactivationData
) : PostRequest<DeactivationData, DeactivationResult>(payload = dto) {
    /**
     * Computed once when the object is built; for example, the base "Customer" gives
     * "Customer/Deactivate".
     */
    override val endPoint: String =
        "$baseEndpoint/Deactivate"

    override val logTag: String
        get() = "PostCustomerDeactivateRequest"

    override fun getPayloadSerializer(): KSerializer<DeactivationData> {
        return DeactivationData.serializer()
    }

    override fun getResponseSerializer(): KSerializer<DeactivationResult> {
        return DeactivationResult.serializer()
    }
}
