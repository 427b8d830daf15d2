/*
 * Carries three payment-update flags and an optional subject id, and turns them into JSON through
 * the shared personalization parser using the PascalCase keys given by @SerialName.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class PaymentUpdateConfirmResponse(
    @SerialName("UnknownPaymentProvider")
    val unknownPaymentProvider: Boolean,
    @SerialName("SubjectId")
    val subjectId: String?,
    @SerialName("Success")
    val success: Boolean,
) {

    companion object

    /**
     * Uses the plugin-generated serializer, so whether a null subjectId is written out depends on
     * the shared parser's settings.
     */
    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }
}
