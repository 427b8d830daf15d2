package net.belteria.personalization.http.requests.profile

import net.belteria.common.http.base.PostRequest
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangePasswordDataResult

/**
 * POST request that changes the user's password; the answer says whether and why not.
 */
class ChangePasswordRequest(payload: ChangePasswordData) :
    PostRequest<ChangePasswordData, ChangePasswordDataResult>(payload) {
    /**
     * Relative to the base URL given to run. The reply is decoded into ChangePasswordDataResult,
     * not read as a bare status.
     */
    override val endPoint: String = "Profile/ChangePassword"
    override val logTag: String = "ChangePasswordRequest"
    override fun getPayloadSerializer() = ChangePasswordData.serializer()
    override fun getResponseSerializer() = ChangePasswordDataResult.serializer()
}
