package net.belteria.personalization.http.requests.profile

import net.belteria.common.http.base.GetRequest
import net.belteria.personalization.data.UserStatus

/**
 * GET request for the state of the user's profile and payment.
 */
class GetUserStatusRequest : GetRequest<UserStatus>() {
    /**
     * Not under OData, so the reply is a plain object, not a "value" array.
     */
    override val endPoint: String = "UserStatus"
    override val logTag: String = "GetUserStatusRequest"
    override fun getResponseSerializer() = UserStatus.serializer()
}
