/*
 * Holds a time window filter and converts it to and from JSON with the shared jsonPushParser,
 * using capitalized keys.
 */
package net.belteria.push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.push.util.jsonPushParser

/**
 * Threshold and ValidUntil default to null, so input JSON may omit them.
 */
@Serializable
data class TimeFilter(
    @SerialName("From")
    val from: Int,
    @SerialName("To")
    val to: Int,
    @SerialName("DaysOfWeek")
    val daysOfWeek: Int,
    @SerialName("Threshold")
    val threshold: Int? = null,
    @SerialName("ValidUntil")
    val validUntil: Long? = null
) {
    fun toJson(): String = jsonPushParser.encodeToString(this)

    companion object {
        // Any decoding failure, such as malformed JSON, returns null instead of throwing.
        fun fromJson(str: String): TimeFilter? = try {
            jsonPushParser.decodeFromString(str)
        } catch (t: Throwable) {
            null
        }
    }
}
