/*
 * Describes a POST to baseEndpoint plus "/CreateProfile" whose body is form-encoded from the DTO's
 * idToken and provider fields. Both content-type properties are set to the same form type, and the
 * response is declared as a single Int through the kotlinx serializer. The overridden payload()
 * produces the body text, and the endpoint string is fixed when the object is built.
 */
package net.belteria.personalization.http.requests.registry

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import net.belteria.common.http.base.PostRequest
import net.belteria.personalization.data.registry.create_profile.request.CreateProfileRequestData

class PostRegistryCreateProfileRequest(
    baseEndpoint: String,
    dto: CreateProfileRequestData
) : PostRequest<CreateProfileRequestData, Int>(dto) {
    override val logTag: String = "PostRegistryCreateProfileRequest"

    /**
     * Appended as is, so baseEndpoint should not end with a slash.
     */
    override val endPoint: String = baseEndpoint + "/CreateProfile"

    override fun getPayloadSerializer(): KSerializer<CreateProfileRequestData> =
        CreateProfileRequestData.serializer()
    override fun getResponseSerializer(): KSerializer<Int> =
        Int.serializer()

    override val httpHeaderContentType: String? = "application/x-www-form-urlencoded"

    override val requestContentType: String?  = "application/x-www-form-urlencoded"


    /**
     * Joins the two DTO fields by string concatenation, so idToken "abc" and provider "p" give
     * "id_token=abc&provider=p". Returns null when no payload is set.
     */
    override fun payload(): String? {
        payload?.let {
            return "id_token=${it.idToken}"  +
                    "&provider=${it.provider}"
        }
        return null
    }
}
