/*
 * Builds a JSON PATCH that updates a channel's Profile, sending the whole Profile as the body and
 * decoding the reply as a String.
 */
package net.belteria.push.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonPatchHttpRequest
import net.belteria.push.data.Profile

/**
 * Unlike the registration POST, this request's run takes auth and passes it through to the base
 * run.
 */
internal class NotificationProfileUpdateRequest(channel:String, payload: Profile): JsonPatchHttpRequest<Profile, String>(payload) {
    override val path: String = "/Registration/$channel/Profile"
    override val logTag: String = "NotificationProfileUpdateRequest"
    override val payloadSerializer: KSerializer<Profile> = Profile.serializer()
    override val responseSerializer: KSerializer<String> = String.serializer()
    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<String> = run(baseUrl + path, null, auth)
}
