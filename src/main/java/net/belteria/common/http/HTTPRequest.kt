/*
 * Describes one HTTP call for httpRequestAsync: URL, headers added verbatim to the connection,
 * method, optional body, and a timeout used for both connecting and reading. Equality, hashing and
 * toString are written by hand so the ByteArray body is compared by content. toString omits the
 * body, while logString prints it with the Authorization header masked.
 */
package net.belteria.common.http

import java.util.Arrays

data class HTTPRequest(
    val url: String,
    val headers: Map<String, String> = mutableMapOf(),
    val requestMethod: HTTPMethod = HTTPMethod.GET,
    val body: ByteArray? = null,
    val timeOutSeconds: Int = 30
) {
    // Equality and hash ignore timeOutSeconds and compare the body by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HTTPRequest) return false
        if (url != other.url) return false
        if (headers != other.headers) return false
        if (requestMethod != other.requestMethod) return false
        // Two distinct arrays holding the same bytes are equal here; a null body only equals
        // another null body.
        if (body != null) {
            if (other.body == null) return false
            if (!Arrays.equals(body, other.body)) return false
        } else if (other.body != null) return false
        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + headers.hashCode()
        result = 31 * result + requestMethod.hashCode()
        // A null body contributes 0, which keeps the hash consistent with equals.
        result = 31 * result + (if (body != null) Arrays.hashCode(body) else 0)
        return result
    }

    override fun toString(): String {
        return ("HTTPRequest(" +
                "url='$url', " +
                "headers=$headers, " +
                "requestMethod=$requestMethod, " +
                "timeOutSeconds=$timeOutSeconds" +
                ")")
    }

    /** Method, URL, headers with the Authorization value masked, then the body as UTF-8 text. */
    fun logString(): String =
        "$requestMethod: $url\n${headers.mapValues { (key, value) ->
            if (key.equals(HTTPHeaders.authorization, ignoreCase = true)) "[***]" else value
        }}${body?.let { "\n${body.decodeToString()}" } ?: ""}"
}
