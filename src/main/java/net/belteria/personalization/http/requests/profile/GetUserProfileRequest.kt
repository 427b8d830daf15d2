package net.belteria.personalization.http.requests.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.personalization.data.UserProfile

/**
 * GET request for the user's profile; the server answers with a list that holds it, empty while
 * the user has no profile.
 */
class GetUserProfileRequest : GetRequest<GetUserProfileRequest.Response>() {

    override val endPoint: String = "OData/UserProfile"
    override val logTag: String = "GetUserProfileRequest"
    override fun getResponseSerializer() = Response.serializer()

    /**
     * The profiles come in the reply's "value" array. An absent array reads as empty, just as for
     * a user without a profile.
     */
    @Serializable
    data class Response(@SerialName("value") val profiles: List<UserProfile> = emptyList())
}
