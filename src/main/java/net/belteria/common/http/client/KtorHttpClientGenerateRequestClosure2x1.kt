/*
 * Fills a Ktor URLBuilder from the host-style request parts: protocol, host, query parameters and
 * path segments.
 */
package net.belteria.common.http.client

import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.path

internal class KtorHttpClientGenerateRequestClosure2x1(
    val httpProtocol: BelteriaHttpProtocol, val host: String,
    val queryParameters: Map<String, String>,
    val path: List<String>
) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(url: URLBuilder, it: URLBuilder) {
        // Any protocol value other than HTTPS falls back to plain HTTP.
        url.protocol =
            if (httpProtocol == BelteriaHttpProtocol.HTTPS) URLProtocol.HTTPS
            else URLProtocol.HTTP

        // removeSuffix drops only one trailing slash, so "h//" becomes "h/".
        url.host = host.removeSuffix("/")

        queryParameters.forEach {
            url.parameters.append(it.key, it.value)
        }

        // An empty list leaves the builder's current path untouched; otherwise the given segments
        // replace it.
        if (path.isNotEmpty()) {
            url.path(*path.toTypedArray())
        }
    }
}
