package net.belteria.common.http.data

import net.belteria.common.http.HTTPStatusCode

/**
 * What a client call gives back: the answer with its status and times (epoch milliseconds), or
 * the throwable that kept the request from being answered.
 */
sealed class BelteriaHttpResponse {
    /**
     * Null here, so an ErrorBelteriaHttpResponse, which got no answer, has no status and no times;
     * the answered subclasses override all three with non-null values.
     */
    open val statusCode: HTTPStatusCode? = null
    open val requestTime: Long? = null
    open val responseTime: Long? = null
}

/** An answer whose body was read as text. */
class StringBelteriaHttpResponse(
    val text: String,
    override val statusCode: HTTPStatusCode,
    override val requestTime: Long,
    override val responseTime: Long
) : BelteriaHttpResponse()

/** An answer whose body was read as bytes. */
class ByteArrayBelteriaHttpResponse(
    val bytes: ByteArray,
    override val statusCode: HTTPStatusCode,
    override val requestTime: Long,
    override val responseTime: Long
) : BelteriaHttpResponse()

/** No answer: the connection failed, timed out or the body could not be read. */
class ErrorBelteriaHttpResponse(val throwable: Throwable) : BelteriaHttpResponse()
