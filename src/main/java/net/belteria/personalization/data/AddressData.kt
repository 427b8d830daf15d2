/*
 * Stores a person's name, gender and postal address as a serializable record with capitalized JSON
 * keys, converting it to and from JSON through the shared parser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class AddressData(
    @SerialName("FirstName") val firstName: String?, @SerialName("LastName") val lastName: String?,
    @SerialName("Gender") val gender: String?, @SerialName("StreetAddress") val streetAddress: String?,
    @SerialName("CountryCode") val countryCode: String?, @SerialName("PostalCode") val postalCode: String?,
    @SerialName("Locality") val locality: String?
) {
    /**
     * Uses the same parser as fromJson, so encoded output can be decoded back.
     */
    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str: String): AddressData? {
            // Any decoding failure, such as malformed JSON, yields null instead of an exception.
            return runCatching {
                jsonPersonalizationParser.decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }
}
