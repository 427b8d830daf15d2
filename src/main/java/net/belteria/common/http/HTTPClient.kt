/*
 * Sends an HTTPRequest through HttpURLConnection on the IO dispatcher and wraps the status,
 * headers and body in an HTTPResponse. httpRequestAsync is the entry point: it delegates to
 * httpRequestAsyncImpl and converts network failures into the package's own exception types,
 * rethrowing anything else unchanged. The request time is captured before switching to the IO
 * dispatcher. The response time is stamped when the HTTPResponse is built, after the body has been
 * read.
 */
package net.belteria.common.http

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import kotlin.io.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.belteria.common.util.DateTime

suspend fun httpRequestAsync(request: HTTPRequest): HTTPResponse {
    return try {
        httpRequestAsyncImpl(request)
    } catch (e: Throwable) {
        // Branch order matters: UnknownHostException and SocketTimeoutException are both
        // IOException subclasses, so they must be tested before the IOException branch.
        throw when (e) {
            is UnknownHostException -> NotConnectedToInternetException(request, e.toString())
            is java.net.SocketTimeoutException -> net.belteria.common.http.SocketTimeoutException(request, e.toString())
            is IOException -> NotConnectedToInternetException(request, e.toString())
            else -> e
        }
    }
}

suspend fun httpRequestAsyncImpl(request: HTTPRequest): HTTPResponse {
    // Taken before withContext, so requestTime also covers any wait for an IO thread.
    val time = DateTime()
    return withContext(Dispatchers.IO) {
        val body = request.body
        // An explicit Content-Length header wins over the body size. A non-numeric value throws
        // NumberFormatException, which is not an IOException and escapes httpRequestAsync
        // unwrapped.
        val contentLength: Long? = request.headers[HTTPHeaders.contentLength]?.toLong() ?: body?.size?.toLong()
        val connection = getProxyAwareConnection(request)
        // Seconds to milliseconds, applied to both connecting and reading; the default of 30 gives
        // 30000 ms each.
        connection.connectTimeout = request.timeOutSeconds * 1000
        connection.readTimeout = request.timeOutSeconds * 1000
        connection.requestMethod = request.requestMethod.name
        connection.useCaches = false
        connection.instanceFollowRedirects = true
        request.headers.forEach { connection.addRequestProperty(it.key, it.value) }

        if (body != null) {
            // A body on GET or HEAD is rejected before anything is sent, as an
            // IllegalStateException that httpRequestAsync rethrows as is.
            if (request.requestMethod in listOf(HTTPMethod.GET, HTTPMethod.HEAD)) {
                throw IllegalStateException("Request of type ${request.requestMethod} couldn't send a body.")
            } else {
                if (contentLength == null && connection.getRequestProperty(HTTPHeaders.transferEncoding) == null) {
                    connection.addRequestProperty(HTTPHeaders.transferEncoding, "chunked")
                }
                // The streaming mode must be set before outputStream is opened. A chunk length of
                // 0 asks HttpURLConnection for its default chunk size.
                if (contentLength != null) {
                    connection.setFixedLengthStreamingMode(contentLength.toInt())
                } else {
                    connection.setChunkedStreamingMode(0)
                }

                connection.doOutput = true
                connection.outputStream.write(body)
            }

        }

        connection.connect()

        val responseCode = connection.responseCode
        // For status 400 and above, inputStream throws, so the error stream is read instead. A
        // missing stream leaves the body null.
        val responseBytes = if (responseCode < 400)
            connection.inputStream?.use { it.readBytes() }
        else
            connection.errorStream?.use { it.readBytes() }

        HTTPResponse(
            HTTPStatusCode.fromCode(responseCode),
            time,
            connection.headerFields,
            responseBytes
        )
    }
}

private fun getProxyAwareConnection(request: HTTPRequest): HttpURLConnection {
    return URL(request.url).openConnection() as HttpURLConnection
}
