package net.belteria.common.http.base

import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.HTTPStatusCode
import net.belteria.common.http.NotConnectedToInternetException
import net.belteria.common.http.SocketTimeoutException

/**
 * The outcome of [Request.run]: the status, the decoded answer, or the throwable that prevented
 * one.
 */
class RequestResult<out ResponseType>(
    val statusCode: HTTPStatusCode?,
    val data: ResponseType?,
    val throwable: Throwable? = null
) {
    /**
     * Null on success. A 4xx or 5xx status gives its code with an empty message; a failed request
     * gives RequestTimeOut, NoInternetConnection or InternalError (also for an answer that could
     * not be decoded); otherwise the error message the answer carries, if any.
     */
    fun error(): CommonError? {
        if (statusCode != null && (statusCode.isClientError || statusCode.isServerError)) {
            return CommonError(statusCode.code, "")
        }
        if (throwable != null) {
            val code = when (throwable) {
                is SocketTimeoutException -> CommonErrorCodes.RequestTimeOut
                is NotConnectedToInternetException -> CommonErrorCodes.NoInternetConnection
                else -> CommonErrorCodes.InternalError
            }
            return CommonError(code.code, throwable.message ?: "")
        }
        return (data as? KtorResponse)?.error?.toCommonError()
    }
}
