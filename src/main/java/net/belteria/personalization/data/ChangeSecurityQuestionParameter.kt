/*
 * Holds a security question change (value, key, user ID) and converts it to and from JSON with
 * capitalized keys. Both directions use the shared jsonPersonalizationParser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class ChangeSecurityQuestionParameter(
    @SerialName("Value")
    val value: String?,
    @SerialName("Key")
    val key: String?,
    @SerialName("UserID")
    val userID: Long?
) {

    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str: String): ChangeSecurityQuestionParameter? {
            return try {
                jsonPersonalizationParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                // Any Throwable thrown while decoding, including malformed JSON, is caught here,
                // so callers get null with no cause.
                null
            }
        }
    }
}
