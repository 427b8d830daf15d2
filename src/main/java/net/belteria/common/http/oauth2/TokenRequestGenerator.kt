/*
 * Builds an OAuth2 token request as a form-encoded POST to the given URL and decodes the server's
 * JSON reply into a token response. The caller sends the request from getRequest, then passes the
 * resulting HTTPResponse to parseResponse, which needs nothing from the constructor.
 */
package net.belteria.common.http.oauth2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import net.belteria.common.http.HTTPHeaders
import net.belteria.common.http.HTTPMethod
import net.belteria.common.http.HTTPRequest
import net.belteria.common.http.HTTPResponse
import net.belteria.common.http.ParametersBuilder
import net.belteria.common.util.jsonNonstrict

class TokenRequestGenerator(val url: String, val payload: Payload) {

    fun getRequest() = HTTPRequest(
        url = url, headers = mutableMapOf(HTTPHeaders.contentType to "application/x-www-form-urlencoded"),
        requestMethod = HTTPMethod.POST, body = this.payload.toByteArray()
    )

    fun parseResponse(response: HTTPResponse): Response? {
        // A failed status or a missing body gives null rather than an exception, but a body that
        // does not decode as a Response still throws from decodeFromString.
        if (!response.statusCode.isSuccessful) return null
        if (response.body == null) {
            return null
        }
        return jsonNonstrict.decodeFromString<Response>(response.body.decodeToString())
    }

    data class Payload(
        val client_id: String?,
        val provider: String?,
        val grant_type: String?,
        val code: String?,
        val scope: String?,
        val redirect_uri: String?

    ) {
        /**
         * Null fields are left out entirely rather than sent empty, and the parameters that remain
         * keep this fixed order.
         */
        fun toByteArray(): ByteArray {
            val builder = ParametersBuilder()
            client_id?.let { builder.append("client_id", it) }
            provider?.let { builder.append("provider", it) }
            grant_type?.let { builder.append("grant_type", it) }
            code?.let { builder.append("code", it) }
            scope?.let { builder.append("scope", it) }
            redirect_uri?.let { builder.append("redirect_uri", it) }
            return builder.toString(escapeAsURL = false).encodeToByteArray()
        }
    }


    /**
     * None of the four fields has a default, so a reply missing any of them, such as scope, fails
     * to decode.
     */
    @Serializable
    data class Response(
        @SerialName("access_token")
        val accessToken: String,
        @SerialName("expires_in")
        val expiresIn: Long,
        @SerialName("token_type")
        val tokenType: String,
        val scope: String
    )
}
