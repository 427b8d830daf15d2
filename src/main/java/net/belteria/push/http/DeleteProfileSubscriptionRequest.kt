/*
 * Builds a JSON POST that deletes a profile's subscription on a channel, sending no body payload
 * and decoding the server's reply as a Boolean.
 */
package net.belteria.push.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonPostHttpRequest

/**
 * Null is passed as the payload, so the path alone identifies what gets deleted.
 */
internal class DeleteProfileSubscriptionRequest(channel: String, profileId: String) :
    JsonPostHttpRequest<String, Boolean>(null) {
    override val path: String = "/Service/$channel/Delete/$profileId"
    override val logTag: String = "DeleteProfileSubscriptionRequest"
    override val payloadSerializer: KSerializer<String> = String.serializer()
    override val responseSerializer: KSerializer<Boolean> = Boolean.serializer()
    /**
     * The URL is baseUrl followed by path, joined with no separator added.
     */
    suspend fun run(baseUrl: String, auth: BelteriaAuth?): BelteriaHttpResult<Boolean> = run(baseUrl + path, null, auth)
}
