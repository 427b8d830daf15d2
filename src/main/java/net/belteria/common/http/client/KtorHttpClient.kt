/*
 * Sends GET, POST, DELETE and PATCH requests through Ktor and wraps each outcome in a
 * BelteriaHttpResponse subtype. Each public method creates its own HttpClient and calls one of two
 * generateRequest overloads, one taking host and path parts and one taking a full URL. That
 * overload builds and sends the request, convertToBelteriaHttpResponse reads the reply, and the
 * client is closed in finally. No client is kept between calls, so the logger is the class's only
 * field. getMethodType and matchContentType map the project's method and content-type enums onto
 * Ktor's HttpMethod and ContentType.
 */
package net.belteria.common.http.client

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import net.belteria.common.http.HTTPStatusCode
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.ByteArrayBelteriaHttpResponse
import net.belteria.common.http.data.ErrorBelteriaHttpResponse
import net.belteria.common.http.data.BelteriaHttpResponse
import net.belteria.common.http.data.StringBelteriaHttpResponse
import net.belteria.common.logger.Logging

class KtorHttpClient : BelteriaHttpClient() {

    /**
     * Two kinds of output go to this logger: info level when a request is built in
     * generateRequest, and debug level when a response arrives in most public methods.
     */
    private val logger = Logging.logger("KtorHttpClient")

    /**
     * Host-based GET passes no body, so generateRequest's default of null applies. Because the
     * method is GET, no Content-Type header is sent even though contentType is a parameter.
     */
    override suspend fun get(
        host: String,
        path: List<String>,
        responseDataType: BelteriaHttpResponseDataType,
        httpProtocol: BelteriaHttpProtocol,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        // Each call gets a new HttpClient, which the finally block closes on success and on
        // failure alike, so no connection state carries over between requests.
        val client = HttpClient()
        // Any Throwable, including a failed connection or body read, becomes an
        // ErrorBelteriaHttpResponse, so callers always get a response object and must check its type
        // instead of catching.
        return try {
            val response = generateRequest(
                methodType = BelteriaHttpMethodType.GET,
                client = client,
                httpProtocol = httpProtocol,
                host = host,
                queryParameters = queryParameters,
                path = path,
                headers = headers,
                auth = auth,
                contentType = contentType
            )
            // This sits inside the try, so a failure while reading the body is also turned into an
            // ErrorBelteriaHttpResponse.
            convertToBelteriaHttpResponse(response, responseDataType)
        } catch (t: Throwable) {
            ErrorBelteriaHttpResponse(t)
        } finally {
            // Closing happens after convertToBelteriaHttpResponse has read the body, so the response
            // is complete before the client's resources are released.
            client.close()
        }
    }

    /**
     * Full-URL GET hands fullUrl to Ktor as it is, so protocol, host, path and any query string
     * must already be in it. This overload takes no httpProtocol or queryParameters.
     */
    override suspend fun get(
        fullUrl: String,
        responseDataType: BelteriaHttpResponseDataType,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient()
        return try {
            val response = generateRequest(
                fullUrl = fullUrl,
                methodType = BelteriaHttpMethodType.GET,
                client = client,
                headers = headers,
                auth = auth,
                contentType = contentType
            )
            // The response is logged at debug level before convertToBelteriaHttpResponse reads its
            // body.
            logger.debug(KtorHttpClientGetClosure4x1(response))
            convertToBelteriaHttpResponse(response, responseDataType)
        } catch (t: Throwable) {
            ErrorBelteriaHttpResponse(t)
        } finally {
            client.close()
        }
    }

    /**
     * Host-based POST allows a null body. generateRequest then sends EmptyContent, yet still sets
     * the Content-Type header, because its rule covers POST whatever the body.
     */
    override suspend fun post(
        host: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType,
        httpProtocol: BelteriaHttpProtocol,
        path: List<String>,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient()
        return try {
            val response = generateRequest(
                methodType = BelteriaHttpMethodType.POST,
                client = client,
                httpProtocol = httpProtocol,
                host = host,
                queryParameters = queryParameters,
                path = path,
                headers = headers,
                auth = auth,
                body = body,
                contentType = contentType
            )
            logger.debug(KtorHttpClientPostClosure2x1(response))
            convertToBelteriaHttpResponse(response, responseDataType)
        } catch (t: Throwable) {
            ErrorBelteriaHttpResponse(t)
        } finally {
            client.close()
        }
    }

    /**
     * Same flow as the host-based POST, but the request goes to fullUrl with no separate protocol,
     * path or query handling.
     */
    override suspend fun post(
        fullUrl: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient()
        return try {
            val response = generateRequest(
                fullUrl = fullUrl,
                methodType = BelteriaHttpMethodType.POST,
                client = client,
                headers = headers,
                auth = auth,
                body = body,
                contentType = contentType
            )
            logger.debug(KtorHttpClientPostClosure4x1(response))
            convertToBelteriaHttpResponse(response, responseDataType)
        } catch (t: Throwable) {
            ErrorBelteriaHttpResponse(t)
        } finally {
            client.close()
        }
    }

    /**
     * Host-based DELETE may carry a body. The Content-Type header is added only when body is
     * non-null; for example, a null body yields a DELETE with no payload and no Content-Type.
     */
    override suspend fun delete(
        host: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType,
        httpProtocol: BelteriaHttpProtocol,
        path: List<String>,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient()
        return try {
            val response = generateRequest(
                methodType = BelteriaHttpMethodType.DELETE,
                client = client,
                httpProtocol = httpProtocol,
                host = host,
                queryParameters = queryParameters,
                path = path,
                headers = headers,
                auth = auth,
                body = body,
                contentType = contentType
            )
            logger.debug(KtorHttpClientDeleteClosure2x1(response))
            convertToBelteriaHttpResponse(response, responseDataType)
        } catch (t: Throwable) {
            ErrorBelteriaHttpResponse(t)
        } finally {
            client.close()
        }
    }

    /**
     * Full-URL DELETE follows the same body and Content-Type rule as the host-based DELETE.
     */
    override suspend fun delete(
        fullUrl: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient()
        return try {
            val response = generateRequest(
                fullUrl = fullUrl,
                methodType = BelteriaHttpMethodType.DELETE,
                client = client,
                headers = headers,
                auth = auth,
                body = body,
                contentType = contentType
            )
            logger.debug(KtorHttpClientDeleteClosure4x1(response))
            convertToBelteriaHttpResponse(response, responseDataType)
        } catch (t: Throwable) {
            ErrorBelteriaHttpResponse(t)
        } finally {
            client.close()
        }
    }

    /**
     * Host-based PATCH: as with DELETE, contentType takes effect only when body is non-null.
     */
    override suspend fun patch(
        host: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType,
        httpProtocol: BelteriaHttpProtocol,
        path: List<String>,
        queryParameters: Map<String, String>,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient()
        return try {
            val response = generateRequest(
                methodType = BelteriaHttpMethodType.PATCH,
                client = client,
                httpProtocol = httpProtocol,
                host = host,
                queryParameters = queryParameters,
                path = path,
                headers = headers,
                auth = auth,
                body = body,
                contentType = contentType
            )
            logger.debug(KtorHttpClientPatchClosure2x1(response))
            convertToBelteriaHttpResponse(response, responseDataType)
        } catch (t: Throwable) {
            ErrorBelteriaHttpResponse(t)
        } finally {
            client.close()
        }
    }

    /**
     * Full-URL PATCH shares the error handling and client lifecycle of every other public method
     * here.
     */
    override suspend fun patch(
        fullUrl: String,
        body: Any?,
        responseDataType: BelteriaHttpResponseDataType,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        contentType: BelteriaHttpContentType
    ): BelteriaHttpResponse {
        val client = HttpClient()
        return try {
            val response = generateRequest(
                fullUrl = fullUrl,
                methodType = BelteriaHttpMethodType.PATCH,
                client = client,
                headers = headers,
                auth = auth,
                body = body,
                contentType = contentType
            )
            logger.debug(KtorHttpClientPatchClosure4x1(response))
            convertToBelteriaHttpResponse(response, responseDataType)
        } catch (t: Throwable) {
            ErrorBelteriaHttpResponse(t)
        } finally {
            client.close()
        }
    }

    /**
     * responseDataType decides how the body is read: STRING reads text through bodyAsText, and any
     * other value reads raw bytes through readBytes. For example, a STRING request answered with
     * 404 gives a StringBelteriaHttpResponse holding 404, the status description and the error
     * page text.
     */
    private suspend fun convertToBelteriaHttpResponse(
        response: HttpResponse,
        responseDataType: BelteriaHttpResponseDataType
    ): BelteriaHttpResponse {
        // The numeric status and its description are copied as received; a status of 4xx or 5xx
        // still yields a normal response, not an ErrorBelteriaHttpResponse.
        val statusCode = HTTPStatusCode(response.status.value, response.status.description)
        // Both branches attach the same statusCode and the request and response timestamps taken
        // from Ktor's GMTDate values, so the two result types differ only in how the body is
        // stored.
        return when (responseDataType) {
            BelteriaHttpResponseDataType.STRING ->
                StringBelteriaHttpResponse(
                    text = response.bodyAsText(),
                    statusCode = statusCode,
                    requestTime = response.requestTime.timestamp,
                    responseTime = response.responseTime.timestamp
                )
            else ->
                ByteArrayBelteriaHttpResponse(
                    bytes = response.readBytes(),
                    statusCode = statusCode,
                    requestTime = response.requestTime.timestamp,
                    responseTime = response.responseTime.timestamp
                )
        }
    }

    /**
     * Builds the request from separate parts. The URL comes from httpProtocol, host,
     * queryParameters and path, and the headers from the headers map and auth. The body, method
     * and an optional Content-Type follow. The request is logged and then sent on the given
     * client, which the caller owns and closes.
     */
    private suspend fun generateRequest(
        methodType: BelteriaHttpMethodType,
        client: HttpClient,
        httpProtocol: BelteriaHttpProtocol,
        host: String,
        queryParameters: Map<String, String>,
        path: List<String>,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        body: Any? = null,
        contentType: BelteriaHttpContentType
    ): HttpResponse {
        val builder = HttpRequestBuilder()
        builder.apply {
            // The URL is set first, from the protocol, host, query parameters and path passed in,
            // before headers and body are added.
            url(KtorHttpClientGenerateRequestClosure2x1(httpProtocol, host, queryParameters, path))
            headers(KtorHttpClientGenerateRequestClosure2x2(headers, auth))
            // A null body is replaced by EmptyContent, so a request without a body goes out with
            // no payload.
            setBody(body ?: EmptyContent)
            // The method is set before the content-type check so both derive from the same
            // methodType.
            method = getMethodType(methodType)
            // Content type is only sent for POST and for DELETE and PATCH with a body
            if (methodType == BelteriaHttpMethodType.POST ||
                methodType in listOf(BelteriaHttpMethodType.DELETE, BelteriaHttpMethodType.PATCH) && body != null
            ) {
                // POST always gets a Content-Type, even with a null body; DELETE and PATCH get one
                // only when a body is present, and GET never does.
                contentType(matchContentType(contentType))
            }
        }
        // The log entry is written before sending, so a request whose connection then fails still
        // appears in the log.
        logger.info(builder.method.value, KtorHttpClientGenerateRequestClosure2x3(builder))
        // This method catches nothing. Connection or protocol exceptions reach the catch in the
        // calling public method, which returns an ErrorBelteriaHttpResponse.
        return client.request(builder)
    }

    /**
     * Full-URL overload: it has no protocol, host, path or query parameters, and fullUrl is set
     * directly on the builder. Otherwise it matches the host-based overload step for step.
     */
    private suspend fun generateRequest(
        fullUrl: String,
        methodType: BelteriaHttpMethodType,
        client: HttpClient,
        headers: Map<String, String>,
        auth: BelteriaAuth?,
        body: Any? = null,
        contentType: BelteriaHttpContentType
    ): HttpResponse {
        val builder = HttpRequestBuilder()
        builder.apply {
            // url(String) parses the whole string, so a query string already present in fullUrl is
            // kept.
            url(fullUrl)
            headers(KtorHttpClientGenerateRequestClosure4x1(headers, auth))
            setBody(body ?: EmptyContent)
            // In the condition below, && binds tighter than ||, so it reads as POST, or
            // DELETE/PATCH with a non-null body.
            method = getMethodType(methodType)
            // Same rule as the host-based overload: POST always, DELETE and PATCH only with a
            // non-null body.
            if (methodType == BelteriaHttpMethodType.POST ||
                methodType in listOf(BelteriaHttpMethodType.DELETE, BelteriaHttpMethodType.PATCH) && body != null
            ) {
                contentType(matchContentType(contentType))
            }
        }
        // Logged before sending, as in the host-based overload.
        logger.info(builder.method.value, KtorHttpClientGenerateRequestClosure4x2(builder))
        return client.request(builder)
    }

    /**
     * An exhaustive when with no else, so adding a BelteriaHttpMethodType value fails to compile here
     * until it is mapped.
     */
    private fun getMethodType(methodType: BelteriaHttpMethodType): HttpMethod {
        return when (methodType) {
            BelteriaHttpMethodType.GET -> HttpMethod.Get
            BelteriaHttpMethodType.POST -> HttpMethod.Post
            BelteriaHttpMethodType.DELETE -> HttpMethod.Delete
            BelteriaHttpMethodType.PATCH -> HttpMethod.Patch
        }
    }

    /**
     * JSON maps to application/json and XML to application/xml. Any other enum value falls into
     * the else branch and is sent as text/plain. Because of that else, a new
     * BelteriaHttpContentType value compiles without change here and silently becomes text/plain.
     */
    private fun matchContentType(type: BelteriaHttpContentType): ContentType {
        return when (type) {
            BelteriaHttpContentType.JSON -> ContentType.Application.Json
            BelteriaHttpContentType.XML -> ContentType.Application.Xml
            else -> ContentType.Text.Plain
        }
    }
}
