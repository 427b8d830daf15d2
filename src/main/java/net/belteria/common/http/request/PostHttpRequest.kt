/*
 * Sends an HTTP POST whose body is produced by generateBody on each call, with the declared
 * content type and expected response type passed to the client. The payload may be null here,
 * unlike the DELETE and PATCH variants.
 */
package net.belteria.common.http.request

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class PostHttpRequest<PayloadType, ResponseType>(val payload: PayloadType?) : BelteriaHttpRequest<ResponseType>() {
    abstract fun generateBody(): Any?
    protected abstract val payloadSerializer: KSerializer<PayloadType>

    override suspend fun request(host: String, path: String?, queryParameters: Map<String, String>?, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResponse {
        val pathParts = path?.split("/")?.filter { part -> part.isNotEmpty() } ?: listOf()
        return client.post(host, generateBody(), httpResponseReturnType, httpProtocol, pathParts, queryParameters ?: mapOf(), headers ?: mapOf(), auth, httpContentType)
    }

    override suspend fun request(fullUrl: String, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResponse {
        // Sends straight to fullUrl; host, path, protocol and query parameters play no part.
        return client.post(fullUrl, generateBody(), httpResponseReturnType, headers ?: mapOf(), auth, httpContentType)
    }
}
