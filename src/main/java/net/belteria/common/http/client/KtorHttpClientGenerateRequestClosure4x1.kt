/*
 * Copies the caller's headers into a Ktor HeadersBuilder, then adds a bearer Authorization header
 * when the auth is a BearerTokenAuth.
 */
package net.belteria.common.http.client

import io.ktor.http.HeadersBuilder
import net.belteria.common.http.auth.BearerTokenAuth
import net.belteria.common.http.auth.BelteriaAuth

internal class KtorHttpClientGenerateRequestClosure4x1(
    val headers: Map<String, String>,
    val auth: BelteriaAuth?
) : (HeadersBuilder) -> Unit {
    override fun invoke(builder: HeadersBuilder) {
        // append adds a value rather than replacing one, so a caller's Authorization header
        // combined with bearer auth gives two values.
        headers.forEach { builder.append(it.key, it.value) }

        if (auth != null) {
            // Only BearerTokenAuth adds a header; any other BelteriaAuth subtype adds nothing.
            when (auth) {
                is BearerTokenAuth -> builder.append("Authorization", "Bearer ${auth.token}")
            }
        }
    }
}
