/*
 * Holds the result of httpRequestAsync. It carries the mapped status, the time captured before
 * sending, the connection's header fields with every value per name, and the raw body, which is
 * null when no stream was available.
 */
package net.belteria.common.http

import java.util.Arrays
import net.belteria.common.util.DateTime

data class HTTPResponse(
    val statusCode: HTTPStatusCode,
    val requestTime: DateTime,
    val headers: Map<String, List<String>>,
    val body: ByteArray?
) {
    /**
     * Declared in the class body, so it is stamped at construction. It is also left out of copy()
     * parameters and componentN functions, and copy() gets a fresh time.
     */
    val responseTime = DateTime()

    // Equality and hash include responseTime and compare the body by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HTTPResponse) return false
        if (statusCode != other.statusCode) return false
        if (requestTime != other.requestTime) return false
        if (headers != other.headers) return false
        if (body != null) {
            if (other.body == null) return false
            if (!Arrays.equals(body, other.body)) return false
        } else if (other.body != null) return false
        // Because of this check, two responses built from identical data at different moments
        // compare unequal.
        if (responseTime != other.responseTime) return false
        return true
    }

    override fun hashCode(): Int {
        var result = statusCode.hashCode()
        result = 31 * result + requestTime.hashCode()
        result = 31 * result + headers.hashCode()
        result = 31 * result + (if (body != null) Arrays.hashCode(body) else 0)
        result = 31 * result + responseTime.hashCode()
        return result
    }

    override fun toString(): String {
        return ("HTTPResponse(" +
                "statusCode=$statusCode, " +
                "requestTime=$requestTime, " +
                "headers=$headers, " +
                "responseTime=$responseTime" +
                ")")
    }

    /**
     * Unlike the request's logString, no header value is masked here.
     */
    fun logString(): String =
        "${statusCode.code} / ${statusCode.message}\n$headers${body?.let { "\n${body.decodeToString()}" } ?: ""}"
}
