package net.belteria.personalization.http.requests.profile

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonPatchHttpRequest
import net.belteria.personalization.data.UserProfile

/**
 * PATCH of the profile with the given id; any 2xx answer means it was stored, its body is not read.
 */
class UpdateUserProfileRequest(id: String, userProfile: UserProfile) :
    JsonPatchHttpRequest<UserProfile, Unit>(userProfile) {

    /**
     * The id goes into the path as given: id 7 gives "/OData/UserProfile(7)". Because of the
     * leading slash, baseUrl must not end in one.
     */
    override val path: String = "/OData/UserProfile($id)"
    override val logTag: String = "UpdateUserProfileRequest"
    override val payloadSerializer: KSerializer<UserProfile> = UserProfile.serializer()
    /**
     * Null, so a 2xx answer counts as success whatever its body holds.
     */
    override val responseSerializer: KSerializer<Unit>? = null

    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<Unit> = run(baseUrl + path, null, auth)
}
