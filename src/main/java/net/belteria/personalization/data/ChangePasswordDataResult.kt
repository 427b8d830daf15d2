/*
 * Holds a password-change result whose fields may all be null, maps them to capitalized JSON keys,
 * and converts it to and from JSON text with the shared jsonPersonalizationParser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class ChangePasswordDataResult(
    @SerialName("Succeeded")
    val succeeded: Boolean?,
    @SerialName("HasInvalidPassword")
    val hasInvalidPassword: Boolean?,
    @SerialName("AuthenticationFailed")
    val authenticationFailed: Boolean?,
    @SerialName("HasPwnedPassword")
    val hasPwnedPassword: Boolean?,
    @SerialName("FailedCharacterClasses")
    val failedCharacterClasses: List<Int>?,
    @SerialName("SubjectId")
    val subjectId: String?
) {
    fun toJson(): String = jsonPersonalizationParser.encodeToString(serializer(), this)

    companion object {
        // Any exception thrown while decoding is caught, so malformed input returns null instead
        // of throwing.
        fun fromJson(str: String): ChangePasswordDataResult? = runCatching {
            jsonPersonalizationParser.decodeFromString(serializer(), str)
        }.getOrNull()
    }
}
