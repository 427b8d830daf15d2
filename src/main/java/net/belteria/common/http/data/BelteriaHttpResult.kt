package net.belteria.common.http.data

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.HTTPStatusCode

/**
 * The answer of a request and its decoded body. [data] is null when there was no answer, the
 * status was an error, the request decodes no body, or the body could not be decoded.
 */
class BelteriaHttpResult<out T>(
    val response: BelteriaHttpResponse,
    val data: T?,
    val decodingError: Throwable? = null
) {
    val statusCode: HTTPStatusCode?
        get() = response.statusCode

    /**
     * Null on success. Otherwise the status for a 4xx or 5xx answer, NoInternetConnection or
     * RequestTimeOut when there was no answer, and InternalError for any other failure, including
     * a body that could not be decoded.
     */
    fun error(): CommonError? {
        val status = response.statusCode
        // An error status comes first, so a 4xx or 5xx answer is never reported as a decoding
        // error, and its message is the status's own.
        if (status != null && (status.isClientError || status.isServerError)) {
            return CommonError(status.code, status.message ?: "")
        }
        // Reached only when the status is not an error or there is none; the throwable's type
        // picks the code.
        if (response is ErrorBelteriaHttpResponse) {
            return CommonError(errorCodeOf(response.throwable).code, response.throwable.message ?: "")
        }
        if (decodingError != null) {
            return CommonError(CommonErrorCodes.InternalError.code, decodingError.message ?: "")
        }
        return null
    }

    /**
     * SocketTimeoutException is an IOException, so the timeout cases must stay above the
     * IOException branch or timeouts would map to NoInternetConnection.
     */
    private fun errorCodeOf(throwable: Throwable): CommonErrorCodes = when (throwable) {
        is java.net.SocketTimeoutException,
        is io.ktor.client.plugins.HttpRequestTimeoutException -> CommonErrorCodes.RequestTimeOut
        is java.io.IOException -> CommonErrorCodes.NoInternetConnection
        else -> CommonErrorCodes.InternalError
    }
}
