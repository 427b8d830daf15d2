/*
 * Holds the optional fields of a CiBo order request (cancel flag, payment, subject, client and
 * PayPal request ids) and converts it to and from JSON through the shared jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class CreateCiBoOrderPayload(
    @SerialName("IsCancel")
    val isCancel: Boolean? = null,
    @SerialName("PayID")
    val payID: String? = null,
    @SerialName("SubjectID")
    val subjectId: String? = null,
    @SerialName("Client")
    val client: String? = null,
    @SerialName("PayPalRequestId")
    var payPalRequestId: String? = null
) {
    fun toJson(): String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Returns null instead of throwing on any decode failure, so callers must check for null.
         */
        fun fromJson(str: String): CreateCiBoOrderPayload? {
            return runCatching { jsonTicketingParser.decodeFromString(serializer(), str) }.getOrNull()
        }
    }
}
