/*
 * Converts a trip record to and from JSON through the shared jsonPersonalizationParser, with the
 * SerialName keys fixing the JSON field names in both directions.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * Every property defaults to null, so keys missing from the JSON decode to null instead of
 * failing.
 */
@Serializable
data class BookingOnDemandTrip(
    @SerialName("ID") val id: Long? = null,
    @SerialName("UserID") val userID: Long? = null,
    @SerialName("Key") val key: String? = null,
    @SerialName("Name") val name: String? = null,
    @SerialName("BookingDate") val bookingDate: String? = null,
    @SerialName("TripDate") val tripDate: String? = null,
    @SerialName("Created") val created: String? = null,
    @SerialName("Usage") val usage: Int? = null,
    @SerialName("TripProperty") val tripProperty: List<BookingOnDemandTripProperty>? = null
)  {

    companion object {
        fun fromJson(str: String): BookingOnDemandTrip? = try {
            jsonPersonalizationParser.decodeFromString(serializer(), str)
        } catch (e: Throwable) {
            // Any error thrown while decoding returns null to the caller instead of propagating.
            null
        }
    }

    fun toJson(): String = jsonPersonalizationParser.encodeToString(serializer(), this)
}
