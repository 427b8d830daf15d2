/*
 * Builds a JSON POST that registers a Profile on a channel and decodes the server's reply as a
 * String.
 */
package net.belteria.push.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonPostHttpRequest
import net.belteria.push.data.Profile

/**
 * The profile goes to the base class as the payload, and Profile.serializer() below encodes it.
 */
internal class NotificationProfileRegistrationRequest(channel: String, payload: Profile) :
    JsonPostHttpRequest<Profile, String>(payload) {

    /**
     * NotificationProfileGetRequest and NotificationProfileUpdateRequest use this path too; this
     * request uses POST.
     */
    override val path: String = "/Registration/$channel/Profile"
    override val logTag: String = "NotificationProfileRegistrationRequest"
    override val payloadSerializer: KSerializer<Profile> = Profile.serializer()
    override val responseSerializer: KSerializer<String> = String.serializer()

    // Registration is sent without authentication
    suspend fun run(baseUrl: String): BelteriaHttpResult<String> = run(baseUrl + path, null, null)
}
