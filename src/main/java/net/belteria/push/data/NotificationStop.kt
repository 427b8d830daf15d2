/*
 * A serializable stop record with a key, a name, time filters and a mutable push id, converted to
 * and from JSON by jsonPushParser.
 */
package net.belteria.push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.push.util.jsonPushParser

@Serializable
data class NotificationStop(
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
        fun fromJson(str: String): NotificationStop? {
            return try {
                jsonPushParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                // Any decoding failure of any Throwable type turns into null, so a null result
                // means the string could not be read.
                null
            }
        }
    }

    fun toJson(): String {
        return jsonPushParser.encodeToString(serializer(), this)
    }
}
