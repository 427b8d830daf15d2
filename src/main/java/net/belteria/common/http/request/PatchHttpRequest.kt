/*
 * Sends an HTTP PATCH with a body from the subclass's generateBody and the declared content type.
 * One overload assembles the URL from host, path segments, protocol and query parameters, while
 * the full-URL overload passes neither protocol nor query parameters.
 */
package net.belteria.common.http.request

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class PatchHttpRequest<PayloadType, ResultType>(val payload: PayloadType) : BelteriaHttpRequest<ResultType>() {
    abstract fun generateBody(): Any?
    protected abstract val payloadSerializer: KSerializer<PayloadType>

    override suspend fun request(host: String, path: String?, queryParameters: Map<String, String>?, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResponse {
        // Splitting "a//b/" yields [a, b]; null inputs fall back to an empty list or empty maps.
        val pathParts = path?.split("/")?.filter { part -> part.isNotEmpty() } ?: listOf()
        return client.patch(host, generateBody(), httpResponseReturnType, httpProtocol, pathParts, queryParameters ?: mapOf(), headers ?: mapOf(), auth, httpContentType)
    }

    override suspend fun request(fullUrl: String, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResponse {
        return client.patch(fullUrl, generateBody(), httpResponseReturnType, headers ?: mapOf(), auth, httpContentType)
    }
}
