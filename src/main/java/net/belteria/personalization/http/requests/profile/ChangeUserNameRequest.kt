package net.belteria.personalization.http.requests.profile

import net.belteria.common.http.base.PostRequest
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.ChangeUserNameResult

/**
 * POST request that changes the user's name; the answer says whether and why not.
 */
class ChangeUserNameRequest(payload: ChangeUserNameData) :
    PostRequest<ChangeUserNameData, ChangeUserNameResult>(payload) {
    /**
     * Relative to the base URL given to run. The reply is decoded into ChangeUserNameResult, not
     * read as a bare status.
     */
    override val endPoint: String = "Profile/ChangeUserName"
    override val logTag: String = "ChangeUserNameRequest"
    override fun getPayloadSerializer() = ChangeUserNameData.serializer()
    override fun getResponseSerializer() = ChangeUserNameResult.serializer()
}
