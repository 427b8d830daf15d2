package net.belteria.common.http.base

/**
 * A message id the server sent with an error. The ids are the server's own, so each is kept as
 * sent rather than mapped to a fixed list.
 */
data class ErrorCodes(val code: Int) {

    companion object {
        /**
         * Any id is accepted as it is, and two codes with the same id are equal.
         */
        fun fromInt(code: Int): ErrorCodes = ErrorCodes(code)
    }
}

/**
 * An error message of the server: its id and the text "subject: message".
 */
data class RequestError(val code: ErrorCodes, val message: String)
