package net.belteria.common.error

/**
 * Codes of [CommonError]s that have no HTTP status. They lie below 100, so they never meet a
 * status code, which the same field carries for failed responses.
 */
enum class CommonErrorCodes(val code: Int) {
    /**
     * Any code added here must stay below 100 to keep clear of HTTP statuses.
     */
    RequestTimeOut(1),
    NoInternetConnection(2),
    InternalError(3),
}
