/*
 * Models one leg of a trip as a serializable record whose properties map to capitalized JSON keys,
 * and converts it to and from JSON through the shared jsonPushParser.
 */
package net.belteria.push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.push.util.jsonPushParser

@Serializable
data class Leg(
    @SerialName("Service")
    val service: String,
    @SerialName("ServiceKey")
    val serviceKey: String,
    @SerialName("MeansOfTransport")
    val meansOfTransport: Int,
    @SerialName("Description")
    val description: String,
    @SerialName("Stops")
    val stops: List<SimpleOdv>
) {


    companion object {
        /**
         * Returns null if the string can't be parsed.
         */
        fun fromJson(str: String): Leg? = try {
            jsonPushParser.decodeFromString<Leg>(str)
        } catch (e: Throwable) {
            // Any Throwable from decoding, such as malformed text, becomes null, so callers must
            // handle a missing leg rather than an exception.
            null
        }
    }

    fun toJson(): String = jsonPushParser.encodeToString(this)
}
