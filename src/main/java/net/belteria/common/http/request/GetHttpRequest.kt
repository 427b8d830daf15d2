/*
 * Sends a bodiless HTTP GET, either to a URL built from host, path and query parameters or to a
 * finished URL.
 */
package net.belteria.common.http.request

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class GetHttpRequest<ResultType> : BelteriaHttpRequest<ResultType>() {

    override suspend fun request(host: String, path: String?, queryParameters: Map<String, String>?, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResponse {
        // A leading, trailing or doubled slash adds no empty segment; a null path, query map or
        // header map becomes empty.
        val pathParts = path?.split("/")?.filter { part -> part.isNotEmpty() } ?: listOf()
        return client.get(host, pathParts, httpResponseReturnType, httpProtocol, queryParameters ?: mapOf(), headers ?: mapOf(), auth)
    }

    override suspend fun request(fullUrl: String, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResponse {
        return client.get(fullUrl, httpResponseReturnType, headers ?: mapOf(), auth)
    }
}
