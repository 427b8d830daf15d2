package net.belteria.personalization.http.requests.token

import kotlinx.serialization.Serializable
import net.belteria.common.http.ParametersBuilder
import net.belteria.common.http.base.PostRequest

/**
 * Asks the token endpoint for new tokens in exchange for a refresh token; the answer has the form
 * of [AccessTokenRequest.Response]. The body is form fields, form-encoded.
 */
class RefreshTokenRequest(payload: Payload) :
    PostRequest<RefreshTokenRequest.Payload, AccessTokenRequest.Response>(payload = payload) {

    /**
     * Empty, so the baseUrl given to run must already be the full token endpoint URL.
     */
    override val endPoint: String = ""
    override val logTag: String = "RefreshTokenRequest"
    override fun getResponseSerializer() = AccessTokenRequest.Response.serializer()
    override val httpHeaderContentType: String = "application/x-www-form-urlencoded"

    @Serializable
    data class Payload(
        val client_id: String,
        val client_secret: String,
        val refresh_token: String,
    )

    /**
     * Sends form fields instead of JSON, matching the content type above. grant_type is fixed to
     * refresh_token and is not part of Payload. Returns null when there is no payload.
     */
    override fun payload(): String? = payload?.let {
        ParametersBuilder().apply {
            append("grant_type", "refresh_token")
            append("client_id", it.client_id)
            append("client_secret", it.client_secret)
            append("refresh_token", it.refresh_token)
        }.toString()
    }
}
