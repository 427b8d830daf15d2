package net.belteria.common.http.base

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.KSerializer
import net.belteria.common.http.HTTPHeaders
import net.belteria.common.http.HTTPMethod
import net.belteria.common.http.HTTPRequest
import net.belteria.common.http.httpRequestAsync
import net.belteria.common.http.request.jsonBodyWriter
import net.belteria.common.logger.Logging
import net.belteria.common.util.jsonNonstrict

/**
 * A request to one of the app's servers (shop, personalization, EFA), sent through
 * [httpRequestAsync]. Subclasses name the [endPoint] below the base URL and the serializers of the
 * payload and the answer.
 */
abstract class Request<PayloadType, ResponseType>(val payload: PayloadType? = null) {

    /** An answer that may carry the server's error message. */
    interface Response : KtorResponse

    abstract val endPoint: String
    abstract val logTag: String

    abstract fun getResponseSerializer(): KSerializer<ResponseType>

    /** Writes [payload] as JSON; null when the request sends no body. */
    open fun getPayloadSerializer(): KSerializer<*>? = null

    /** The Content-Type of the body. */
    open val httpHeaderContentType: String? = "application/json"

    /** Overrides [httpHeaderContentType] when set. */
    open val requestContentType: String? = null

    protected abstract val httpMethod: HTTPMethod

    /** The body: [payload] as JSON by default, null without payload or payload serializer. */
    open fun payload(): String? {
        // No body is sent without a payload or without a payload serializer.
        val payload = payload ?: return null
        // The cast is unchecked, so a serializer of another type fails only when encoding, not
        // here.
        @Suppress("UNCHECKED_CAST")
        val serializer = getPayloadSerializer() as KSerializer<PayloadType>? ?: return null
        return jsonBodyWriter.encodeToString(serializer, payload)
    }

    /**
     * Sends the request and decodes the answer. The address is [url], else [data] (both full
     * URLs), else [baseUrl] and [endPoint] joined by one "/". With an [accessToken] the request
     * carries "Authorization: Bearer <token>". Failures come back in the result, never thrown.
     */
    suspend fun run(
        baseUrl: String? = null,
        accessToken: String? = null,
        url: String? = null,
        data: String? = null
    ): RequestResult<ResponseType> {
        // url wins over data, and data over the joined path. With no baseUrl, an endPoint "x"
        // gives "/x".
        val address = url ?: data ?: joinUrl(baseUrl ?: "", endPoint)
        // GET never sends a body, even when a payload is set.
        val body = if (httpMethod == HTTPMethod.GET) null else payload()
        val headers = mutableMapOf<String, String>()
        if (accessToken != null) headers[HTTPHeaders.authorization] = "Bearer $accessToken"
        val contentType = requestContentType ?: httpHeaderContentType
        // Content-Type is only sent along with a body, and requestContentType wins over
        // httpHeaderContentType.
        if (body != null && contentType != null) headers[HTTPHeaders.contentType] = contentType
        // encodeToByteArray writes the body as UTF-8.
        val request = HTTPRequest(url = address, headers = headers, requestMethod = httpMethod, body = body?.encodeToByteArray())
        logger.debug(logTag) { request.logString() }

        val response = try {
            httpRequestAsync(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(logTag, e) { "No answer from $address" }
            // A null statusCode marks that no answer came.
            return RequestResult(statusCode = null, data = null, throwable = e)
        }
        logger.debug(logTag) { response.logString() }
        // A non-success status returns with no data and no throwable, and the body is never
        // decoded.
        if (!response.statusCode.isSuccessful) {
            return RequestResult(statusCode = response.statusCode, data = null)
        }
        return try {
            // A missing body becomes "", which fails to decode and is caught below.
            val text = response.body?.decodeToString() ?: ""
            RequestResult(statusCode = response.statusCode, data = jsonNonstrict.decodeFromString(getResponseSerializer(), text))
        } catch (e: IllegalArgumentException) {
            logger.error(logTag, e) { "Could not decode the answer of $address" }
            RequestResult(statusCode = response.statusCode, data = null, throwable = e)
        }
    }

    private companion object {
        val logger = Logging.logger("Request")
    }
}

/** The base URL and the endPoint joined by one "/"; an empty endPoint leaves the base URL. */
internal fun joinUrl(baseUrl: String, endPoint: String): String =
    if (endPoint.isEmpty()) baseUrl else baseUrl.trimEnd('/') + "/" + endPoint.trimStart('/')

/** A request without body. */
abstract class GetRequest<ResponseType> : Request<Any?, ResponseType>() {
    override val httpMethod: HTTPMethod = HTTPMethod.GET
}

/** A request whose body is the payload, as JSON unless [payload] is overridden. */
abstract class PostRequest<PayloadType, ResponseType>(payload: PayloadType?) :
    Request<PayloadType, ResponseType>(payload) {
    override val httpMethod: HTTPMethod = HTTPMethod.POST
}
