package net.belteria.common.http.base

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import net.belteria.common.http.HTTPHeaders
import net.belteria.common.logger.Logging
import net.belteria.common.util.jsonNonstrict

/**
 * A GET to "<baseUrl>/<endPoint>" sent through Ktor; the endPoint may hold a raw query, which is
 * encoded when sent.
 */
abstract class GetRequestKtor<ResponseType> {
    abstract val endPoint: String
    abstract val logTag: String

    abstract fun getResponseSerializer(): KSerializer<ResponseType>

    /** Sends the request with the bearer token, if any; failures come back in the result. */
    suspend fun run(baseUrl: String, accessToken: String? = null): ResultKtor<ResponseType?> =
        sendKtor(HttpMethod.Get, joinKtorUrl(baseUrl, endPoint), accessToken, null, getResponseSerializer(), logTag)
}

/**
 * A POST to "<baseUrl>/<endPoint>" sent through Ktor: the payload as JSON, or as the multipart
 * form that [generateBody] builds.
 */
abstract class MultipartPostRequestKtor<PayloadType, ResponseType>(val payload: PayloadType?) {
    abstract val endPoint: String
    abstract val logTag: String
    open val bodyType: PostBodyType = PostBodyType.Json
    abstract val payloadSerializer: KSerializer<PayloadType>
    abstract val responseSerializer: KSerializer<ResponseType>

    /** The body: the payload as JSON text, or for [PostBodyType.Multipart] the form content. */
    open fun generateBody(): Any? = payload?.let { Json.encodeToString(payloadSerializer, it) }

    /** Sends the request with the bearer token, if any; failures come back in the result. */
    suspend fun run(baseUrl: String, accessToken: String? = null): ResultKtor<ResponseType?> {
        // A String body is sent as JSON text with that Content-Type. Anything else, such as a
        // multipart form or null, goes on as built.
        val body = when (val generated = generateBody()) {
            is String -> TextContent(generated, ContentType.Application.Json)
            else -> generated
        }
        return sendKtor(HttpMethod.Post, joinKtorUrl(baseUrl, endPoint), accessToken, body, responseSerializer, logTag)
    }
}

private val logger = Logging.logger("RequestKtor")

/**
 * Joins base URL and endPoint as [joinUrl] does. Spaces of a raw query are encoded here, since
 * Ktor's URL parser ends the query at the first space.
 */
private fun joinKtorUrl(baseUrl: String, endPoint: String): String = joinUrl(baseUrl, endPoint).replace(" ", "%20")

/**
 * Sends one request on a new Ktor client and decodes a successful answer; the answer, the decoded
 * data and any throwable go into the result.
 */
private suspend fun <ResponseType> sendKtor(
    method: HttpMethod,
    url: String,
    accessToken: String?,
    body: Any?,
    serializer: KSerializer<ResponseType>,
    logTag: String
): ResultKtor<ResponseType?> {
    // A new client for every call, closed in finally on every path, so no client outlives its
    // request.
    val client = HttpClient()
    // Declared outside try so a failure after the answer, such as a decoding error, still reports
    // the response.
    var response: HttpResponse? = null
    return try {
        val builder = HttpRequestBuilder().apply {
            this.method = method
            url(url)
            // Without a token no Authorization header is sent.
            if (accessToken != null) header(HTTPHeaders.authorization, "Bearer $accessToken")
            if (body != null) setBody(body)
        }
        // Logs the method and URL only, not the header carrying the token.
        logger.debug(logTag) { "${method.value} ${builder.url.buildString()}" }
        response = client.request(builder)
        // Only 2xx answers are decoded; any other status gives null data without a throwable.
        val data = if (response.status.isSuccess()) {
            jsonNonstrict.decodeFromString(serializer, response.bodyAsText())
        } else null
        ResultKtor(response, data)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.warn(logTag, e) { "Request to $url failed" }
        // response is null when no answer arrived.
        ResultKtor(response, null, e)
    } finally {
        client.close()
    }
}
