/*
 * Decodes an error body with capitalized JSON keys and converts it into a RequestError or a
 * CommonError.
 */
package net.belteria.common.http.base

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.error.CommonError

@Serializable
data class ResponseError(
    @SerialName("Subject") val subject: String,
    @SerialName("Message") val message: String,
    @SerialName("MessageID") val messageID: Int
) {
    fun toRequestError(): RequestError {
        return RequestError(ErrorCodes.fromInt(messageID), "$subject: $message")
    }

    fun toCommonError(): CommonError {
        // The code comes from ErrorCodes.fromInt, and the message joins subject and message, e.g.
        // "Auth: expired".
        return CommonError(ErrorCodes.fromInt(messageID).code, "$subject: $message")
    }
}
