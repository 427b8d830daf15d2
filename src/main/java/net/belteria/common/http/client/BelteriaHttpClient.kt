/*
 * Declares the contract for suspending HTTP calls that return a BelteriaHttpResponse. Each of get,
 * post, patch and delete has two overloads: one builds the URL from host, protocol, path segments
 * and query parameters, and the other takes a complete URL string. Both forms accept extra
 * headers, an optional BelteriaAuth and a content type that defaults to JSON. Unless a caller
 * overrides them, the response type is STRING and, for the host form, the protocol is HTTPS.
 */
package net.belteria.common.http.client

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class BelteriaHttpClient {
    /**
     * Unlike the post, patch and delete host overloads, here path is the second parameter, so
     * positional calls cannot be moved between methods unchanged.
     */
    abstract suspend fun get(
        host: String,
        path: List<String> = emptyList(),
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        httpProtocol: BelteriaHttpProtocol = BelteriaHttpProtocol.HTTPS,
        queryParameters: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    /**
     * This overload has no protocol, path or query parameters, so fullUrl must already contain all
     * of them.
     */
    abstract suspend fun get(
        fullUrl: String,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    /**
     * The body is nullable, and its conversion to the wire format is left to the implementation.
     */
    abstract suspend fun post(
        host: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        httpProtocol: BelteriaHttpProtocol = BelteriaHttpProtocol.HTTPS,
        path: List<String> = emptyList(),
        queryParameters: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    abstract suspend fun post(
        fullUrl: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    abstract suspend fun patch(
        host: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        httpProtocol: BelteriaHttpProtocol = BelteriaHttpProtocol.HTTPS,
        path: List<String> = emptyList(),
        queryParameters: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    abstract suspend fun patch(
        fullUrl: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    /**
     * Delete takes a body argument with no default, so callers that send no body must pass null
     * explicitly.
     */
    abstract suspend fun delete(
        host: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        httpProtocol: BelteriaHttpProtocol = BelteriaHttpProtocol.HTTPS,
        path: List<String> = emptyList(),
        queryParameters: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse

    abstract suspend fun delete(
        fullUrl: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING,
        headers: Map<String, String> = emptyMap(),
        auth: BelteriaAuth? = null,
        contentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON
    ): BelteriaHttpResponse
}
