/*
 * Builds a GET that fetches the registered Profile for a channel from the registration endpoint.
 */
package net.belteria.push.http

import kotlinx.serialization.KSerializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.GetHttpRequest
import net.belteria.push.data.Profile

internal class NotificationProfileGetRequest(channel:String): GetHttpRequest<Profile>() {
    /**
     * The registration POST and the update PATCH use this same path, so only the HTTP method tells
     * the three requests apart.
     */
    override val path: String = "/Registration/$channel/Profile"
    override val logTag: String = "NotificationProfileGetRequest"
    override val responseSerializer: KSerializer<Profile> = Profile.serializer()
    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<Profile> = run(baseUrl + path, null, auth)
}
