/*
 * A serializable record of a keyed, named line with its time filters and an optional push id,
 * written to and read from JSON by the shared jsonPushParser under the Key, Name, Times and Id
 * names.
 */
package net.belteria.push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.push.util.jsonPushParser

@Serializable
data class NotificationLine(
    @SerialName("Key")
    val key: String,
    @SerialName("Name")
    val name: String,
    @SerialName("Times")
    val times: List<TimeFilter>,
    @SerialName("Id")
    var pushId: Long? = null
) {
    companion object {
        fun fromJson(str: String): NotificationLine? {
                return try {
                    jsonPushParser.decodeFromString(serializer(), str)
                } catch (e: Throwable) {
                    // Every Throwable from decoding, malformed JSON included, is swallowed here,
                    // so callers get null rather than an exception.
                    null
                }
        }
    }

    fun toJson(): String {
        return jsonPushParser.encodeToString(serializer(), this)

    }
}
