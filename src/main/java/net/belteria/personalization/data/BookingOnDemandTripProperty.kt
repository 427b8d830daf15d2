/*
 * Holds one key/value property linked to a trip and converts it to and from JSON with the shared
 * personalization parser. Every field defaults to null, so keys absent from the input decode as
 * null.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class BookingOnDemandTripProperty(
    @SerialName("ID") val id: Long? = null,
    @SerialName("TripID") val tripID: Long? = null,
    @SerialName("Key") val key: String? = null,
    @SerialName("Value") val value: String? = null,
) {
    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str: String): BookingOnDemandTripProperty? {
            return try {
                jsonPersonalizationParser.decodeFromString(
                    deserializer = serializer(),
                    string = str,
                )
            } catch (e: Throwable) {
                // Any failure, such as malformed text, yields null instead of an exception.
                null
            }
        }
    }
}
