package net.belteria.personalization.http.requests.profile

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonPatchHttpRequest
import net.belteria.personalization.data.ChangeSecurityQuestionParameter

/**
 * PATCH of the user property (the security question) with the given id; any 2xx answer means it
 * was stored, its body is not read.
 */
class ChangeSecurityQuestionRequest(userPropertyId: String, parameter: ChangeSecurityQuestionParameter) :
    JsonPatchHttpRequest<ChangeSecurityQuestionParameter, Unit>(parameter) {

    /**
     * The id goes into the path as given: id 7 gives "/OData/UserProperty(7)". Because of the
     * leading slash, baseUrl must not end in one.
     */
    override val path: String = "/OData/UserProperty($userPropertyId)"
    override val logTag: String = "ChangeSecurityQuestionRequest"
    override val payloadSerializer: KSerializer<ChangeSecurityQuestionParameter> = ChangeSecurityQuestionParameter.serializer()
    /**
     * Null, so a 2xx answer counts as success whatever its body holds.
     */
    override val responseSerializer: KSerializer<Unit>? = null

    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<Unit> = run(baseUrl + path, null, auth)
}
