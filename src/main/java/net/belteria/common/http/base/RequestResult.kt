package net.belteria.common.http.base

import net.belteria.common.error.CommonError
import net.belteria.common.http.HTTPStatusCode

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
     * Null on success. A 4xx or 5xx status gives its code with an empty message; otherwise the
     * throwable or the answer's error, mapped as [ResultKtor.error] maps them.
     */
    fun error(): CommonError? {
        // Checked first, so a 4xx or 5xx status wins over any throwable or decoded data that came
        // with it.
        if (statusCode != null && (statusCode.isClientError || statusCode.isServerError)) {
            return CommonError(statusCode.code, "")
        }
        return ResultKtor(null, data, throwable).error()
    }
}
