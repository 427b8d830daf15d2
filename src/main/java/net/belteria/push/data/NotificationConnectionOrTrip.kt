/*
 * A serializable record of origin, destination, legs and time filters that round-trips through the
 * shared jsonPushParser, with each property mapped to a capitalized JSON key.
 */
package net.belteria.push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.push.util.jsonPushParser

@Serializable
data class NotificationConnectionOrTrip(
    @SerialName("Origin")
    val origin: SimpleOdv,
    @SerialName("Destination")
    val destination: SimpleOdv,
    @SerialName("Key")
    val key: String,
    @SerialName("Name")
    val name: String,
    @SerialName("Legs")
    val legs: List<Leg>,
    @SerialName("Times")
    val times: List<TimeFilter>,
    @SerialName("Id")
    var pushId: Long? = null,
    @SerialName("Position")
    val position: Int? = null
) {
    fun toJson(): String {
        return jsonPushParser.encodeToString(this)
    }

    companion object {
        fun fromJson(str: String): NotificationConnectionOrTrip? {
            return try {
                jsonPushParser.decodeFromString<NotificationConnectionOrTrip>(str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
