/*
 * Describes a request as its URL on one line, then its headers, then its body when there is one.
 */
package net.belteria.common.http.client

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.utils.EmptyContent

internal class KtorHttpClientGenerateRequestClosure2x3(
    val request: HttpRequestBuilder
) : () -> String {
    override fun invoke(): String {
        // The header list is printed in list form, e.g. "[Accept=[json]]". When the body is
        // EmptyContent, the body line is left out.
        return "${request.url.buildString()}\n".plus(request.headers.entries().map { (key, values) ->
            // Bearer tokens must not end up in the request description
            if (key.equals("Authorization", ignoreCase = true)) "$key=[***]" else "$key=$values"
        }).plus(if (request.body != EmptyContent) "\n${request.body}" else "")
    }
}
