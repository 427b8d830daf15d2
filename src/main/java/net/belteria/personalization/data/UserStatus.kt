package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * The state of the user's profile and payment, as the server reports it; an absent key reads as
 * null.
 */
@Serializable
data class UserStatus(
    @SerialName("HasProfile") val hasProfile: Boolean? = null,
    @SerialName("HasPaymentProvider") val hasPaymentProvider: Boolean? = null,
    @SerialName("HasActivePayment") val hasActivePayment: Boolean? = null
) {
    /**
     * Keys are written under the server's names (HasProfile and so on). A flag still null is left
     * out, because the parser does not encode default values.
     */
    fun toJson(): String = jsonPersonalizationParser.encodeToString(serializer(), this)
}
