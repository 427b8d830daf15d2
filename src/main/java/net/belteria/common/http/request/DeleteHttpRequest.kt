/*
 * Sends an HTTP DELETE whose body comes from the subclass's generateBody, called afresh on every
 * request. One overload builds the URL from host, path segments, protocol and query parameters;
 * the other sends to a finished URL with headers only.
 */
package net.belteria.common.http.request

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class DeleteHttpRequest<PayloadType, ResultType>(val payload: PayloadType) : BelteriaHttpRequest<ResultType>() {
    abstract fun generateBody(): Any?
    protected abstract val payloadSerializer: KSerializer<PayloadType>

    override suspend fun request(host: String, path: String?, queryParameters: Map<String, String>?, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResponse {
        // Empty segments are dropped, so "/users//42/" becomes [users, 42]; a null path gives no
        // segments.
        val pathParts = path?.split("/")?.filter { part -> part.isNotEmpty() } ?: listOf()
        return client.delete(host, generateBody(), httpResponseReturnType, httpProtocol, pathParts, queryParameters ?: mapOf(), headers ?: mapOf(), auth, httpContentType)
    }

    override suspend fun request(fullUrl: String, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResponse {
        return client.delete(fullUrl, generateBody(), httpResponseReturnType, headers ?: mapOf(), auth, httpContentType)
    }
}
