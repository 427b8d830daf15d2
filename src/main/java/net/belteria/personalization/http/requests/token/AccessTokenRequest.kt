/*
 * Builds the POST that trades an authorization code for tokens, sending a form-encoded body rather
 * than JSON. The base request gets the serializers, headers and body text from the overrides here,
 * and the decoded Response is turned into TokenResultParameters that carry absolute expiry times.
 */
package net.belteria.personalization.http.requests.token

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.ParametersBuilder
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.common.util.DateTime
import net.belteria.personalization.data.TokenResultParameters

/**
 * A null payload is replaced by Payload() with every field null, so the request is still built
 * with empty form values.
 */
class AccessTokenRequest(payload: Payload?) :
    PostRequest<AccessTokenRequest.Payload, AccessTokenRequest.Response>(payload = payload ?: Payload()) {

    override val endPoint: String = ""

    override val logTag: String = "AccessTokenRequest"
    override fun getResponseSerializer() = Response.serializer()
    override fun getPayloadSerializer() = Payload.serializer()

    /**
     * Must match the key=value text built in payload(); a JSON content type would not describe
     * that body.
     */
    override val httpHeaderContentType: String =
        "application/x-www-form-urlencoded"

    @Serializable
    data class Response(
        @SerialName("refresh_token")
        val refreshToken: String? = null,
        @SerialName("access_token")
        val token: String,
        @SerialName("expires_in")
        val expiresIn: Int,
        @SerialName("token_type")
        val tokenType: String,
        val scope: String,
        @SerialName("id_token")
        val idToken: String? = null,
        @SerialName("session_state")
        val sessionState: String? = null,
        @SerialName("refresh_expires_in")
        val refreshExpiresIn: Int? = null
    ) : Request.Response {
        /**
         * Starts null and can only be set from inside Response.
         */
        override var error: ResponseError? = null
            private set

        /**
         * Expiry times are made absolute by adding the lifetime to now in whole seconds: now at
         * 1000 and expiresIn 300 gives expiresAt 1300. A missing refresh token becomes an empty
         * string, and refreshExpiresAt stays null when refreshExpiresIn is absent.
         */
        fun getTokenResultParameters(
            now: DateTime
        ) = TokenResultParameters(
            refreshToken = refreshToken ?: "",
            token = token,
            expiresIn = expiresIn,
            expiresAt = now.secondsSince1970.toInt() + expiresIn,
            tokenType = tokenType,
            scope = scope,
            idToken = idToken,
            sessionState = sessionState,
            refreshExpiresIn = refreshExpiresIn,
            refreshExpiresAt = refreshExpiresIn?.let { now.secondsSince1970.toInt() + it }
        )
    }

    @Serializable
    data class Payload(
        val grant_type: String? = null,
        val client_id: String? = null,
        val client_secret: String? = null,
        val redirect_uri: String? = null,
        val code: String? = null,
        val provider: String? = null,
        val code_verifier: String? = null,
    )

    /**
     * Returns null only when payload is null.
     */
    override fun payload(): String? {
        return payload?.let {
            ParametersBuilder().apply {
                // These five fields are always written in this order, form-encoded; a null field is
                // written empty, which the token endpoint takes as left out.
                append("grant_type", it.grant_type ?: "")
                append("client_id", it.client_id ?: "")
                append("client_secret", it.client_secret ?: "")
                append("code", it.code ?: "")
                append("redirect_uri", it.redirect_uri ?: "")
                // Unlike the fixed fields, code_verifier is left out entirely when it is null or
                // empty.
                if (!it.code_verifier.isNullOrEmpty()) {
                    append("code_verifier", it.code_verifier)
                }
                // Provider is sent whenever it is non-null, even when it is an empty string.
                if (it.provider != null) {
                    append("provider", it.provider)
                }
            }.toString()
        }
    }
}
