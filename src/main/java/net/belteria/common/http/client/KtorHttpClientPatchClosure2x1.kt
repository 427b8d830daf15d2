/*
 * Callable that describes a captured Ktor response as "KtorHttpResponse" plus its string.
 */
package net.belteria.common.http.client

import io.ktor.client.statement.HttpResponse

internal class KtorHttpClientPatchClosure2x1(
    val response: HttpResponse
) : () -> String {
    override fun invoke(): String = "KtorHttpResponse $response"
}
