/*
 * Wraps an HTTP response, its decoded data and an optional throwable, and derives one CommonError
 * from them. The HTTP status is checked first, then the throwable, then an error carried by
 * KtorResponse data.
 */
package net.belteria.common.http.base

import io.ktor.client.statement.HttpResponse
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.NotConnectedToInternetException
import net.belteria.common.http.SocketTimeoutException
import net.belteria.common.logger.Logging

data class ResultKtor<out ResponseType>(
    val response: HttpResponse?,
    val data: ResponseType,
    val throwable: Throwable? = null
) {
    private val logger = Logging.logger("Result")

    fun error(): CommonError? {
        // Any 4xx or 5xx status returns at once with the status value as the code (503 gives code
        // 503), before any logging runs.
        if (null != response?.status && (response.status.value in 400..499 || response.status.value in 500..599)) {
            return CommonError(response.status.value, "")
        }

        if (null != throwable) {
            logger.debug(throwable) { "Result has throwable: $throwable" }
        }

        val errorValue = (data as? KtorResponse)?.error

        if (null != errorValue) {
            logger.debug { "Result has error: $errorValue" }
        }

        // When both a throwable and a data error are present, the throwable wins.
        return if (null != throwable)
            CommonError(throwableToErrorCode(), throwable.message ?: "")
        else if (errorValue != null)
            errorValue.toCommonError()
        else null
    }

    private fun throwableToErrorCode(): Int {
        // Any other throwable maps to the internal error code.
        return when (throwable) {
            is SocketTimeoutException -> CommonErrorCodes.RequestTimeOut.code
            is NotConnectedToInternetException -> CommonErrorCodes.NoInternetConnection.code
            else -> CommonErrorCodes.InternalError.code
        }
    }
}
