package net.belteria.common.http.request

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.client.BelteriaHttpClient
import net.belteria.common.http.client.BelteriaHttpContentType
import net.belteria.common.http.client.BelteriaHttpProtocol
import net.belteria.common.http.client.BelteriaHttpResponseDataType
import net.belteria.common.http.client.KtorHttpClient
import net.belteria.common.http.data.BelteriaHttpResponse
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.data.StringBelteriaHttpResponse
import net.belteria.common.logger.Logging
import net.belteria.common.util.jsonNonstrict

/**
 * A request sent through a [BelteriaHttpClient]; the subclass of each method sends the body.
 * [run] sends it and decodes a text answer with [responseSerializer].
 */
abstract class BelteriaHttpRequest<ResultType> {

    /**
     * Each request instance gets a new KtorHttpClient unless a subclass overrides it.
     */
    protected open val client: BelteriaHttpClient = KtorHttpClient()
    open val httpResponseReturnType: BelteriaHttpResponseDataType = BelteriaHttpResponseDataType.STRING
    open val httpProtocol: BelteriaHttpProtocol = BelteriaHttpProtocol.HTTPS
    open val httpContentType: BelteriaHttpContentType = BelteriaHttpContentType.JSON

    /** The path below the service's base URL, starting with "/"; empty for the base itself. */
    open val path: String = ""
    /**
     * Used as the tag when decoding the answer fails.
     */
    abstract val logTag: String

    /** Decodes the answer; null for requests whose answer is not read. */
    abstract val responseSerializer: KSerializer<ResultType>?

    abstract suspend fun request(
        host: String,
        path: String?,
        queryParameters: Map<String, String>?,
        headers: Map<String, String>?,
        auth: BelteriaAuth?
    ): BelteriaHttpResponse

    abstract suspend fun request(fullUrl: String, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResponse

    /**
     * Sends the request to fullUrl and decodes the answer. Failures come back in the result,
     * never as exceptions: check [BelteriaHttpResult.error].
     */
    suspend fun run(fullUrl: String, headers: Map<String, String>?, auth: BelteriaAuth?): BelteriaHttpResult<ResultType> {
        val response = request(fullUrl, headers, auth)
        // Read once into a local so the smart cast to non-null holds; an open property cannot be
        // smart cast.
        val serializer = responseSerializer
        // Only a text answer with a successful status is decoded. Byte answers, error statuses,
        // failed requests and requests without a serializer come back with null data, their cause
        // kept in the response.
        if (response !is StringBelteriaHttpResponse || serializer == null || !response.statusCode.isSuccessful) {
            return BelteriaHttpResult(response, null)
        }
        return try {
            BelteriaHttpResult(response, jsonNonstrict.decodeFromString(serializer, response.text))
        } catch (e: IllegalArgumentException) {
            logger.error(logTag, e) { "Could not decode the answer of $fullUrl" }
            // The exception is kept so BelteriaHttpResult.error reports it as InternalError with
            // its message.
            BelteriaHttpResult(response, null, e)
        }
    }

    private companion object {
        val logger = Logging.logger("BelteriaHttpRequest")
    }
}
