/*
 * Carries a redirect URL alongside success and unknown-provider flags and an optional subject id,
 * encoded to JSON with the shared parser under PascalCase keys.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * No property has a default, so the generated serializer needs every key when decoding; only
 * SubjectId accepts null.
 */
@Serializable
data class PaymentUpdateResponse(
    @SerialName("RedirectUrl")
    val redirectUrl: String,
    @SerialName("UnknownPaymentProvider")
    val unknownPaymentProvider: Boolean,
    @SerialName("SubjectId")
    val subjectId: String?,
    @SerialName("Success")
    val success: Boolean,
) {

    companion object

    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }
}
