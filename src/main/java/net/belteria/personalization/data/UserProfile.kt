/*
 * Holds a user's profile and address as a serializable record, and converts it to and from JSON
 * through the shared personalization parser so both directions use the same settings.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * Each property is bound to a capitalised JSON key and has a default, so a missing key decodes to
 * null, or to false for the two verified flags; an explicit JSON null still yields null.
 */
@Serializable
data class UserProfile(
    @SerialName("ID") val id: Long? = null,
    @SerialName("StreetAddress") val streetAddress: String? = null,
    @SerialName("PostalCode") val postalCode: String? = null,
    @SerialName("Locality") val locality: String? = null,
    @SerialName("Country") val country: String? = null,
    @SerialName("CountryCode") val countryCode: String? = null,
    @SerialName("StateOrProvince") val stateOrProvince: String? = null,
    @SerialName("Email") val email: String? = null,
    @SerialName("Phone") val phone: String? = null,
    @SerialName("EmailVerified") val emailVerified: Boolean? = false,
    @SerialName("PhoneVerified") val phoneVerified: Boolean? = false,
    @SerialName("DateOfBirth") val dateOfBirth: String? = null,
    @SerialName("Title") val title: String? = null,
    @SerialName("LastName") val lastName: String? = null,
    @SerialName("FirstName") val firstName: String? = null,
    @SerialName("Gender") val gender: String? = null,
    @SerialName("User") val user: User? = null
) {
    companion object {
        /**
         * Returns null rather than throwing when decoding fails for any reason, such as malformed
         * text or a wrong value type.
         */
        fun fromJson(str: String): UserProfile? {
            return runCatching {
                jsonPersonalizationParser.decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }

    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }
}
