package net.belteria.common.http.base

/**
 * A decoded answer that may carry the server's error message.
 */
interface KtorResponse {
    /**
     * Null when the answer carries no error.
     */
    val error: ResponseError?
}

/** How a POST of the Ktor requests sends its payload. */
enum class PostBodyType { Json, Multipart }
