/*
 * Holds the outcome flags and subject id of a username change, and converts it to and from JSON
 * with the shared jsonPersonalizationParser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class ChangeUserNameResult(
    @SerialName("AuthenticationFailed")
    val authenticationFailed: Boolean?,
    @SerialName("HasInvalidUsername")
    val hasInvalidUsername: Boolean?,
    @SerialName("HasExistingName")
    val hasExistingName: Boolean?,
    @SerialName("HasExisitingEmailAddress")
    val hasExistingEmailAddress: Boolean?,
    @SerialName("InvalidCredentials")
    val invalidCredentials: Boolean?,
    @SerialName("Succeeded")
    val succeeded: Boolean?,
    @SerialName("SubjectId")
    val subjectId: String?
) {
    /**
     * JSON keys come from the SerialName values, not the Kotlin property names.
     */
    fun toJson() = jsonPersonalizationParser.encodeToString(serializer(), this)

    companion object {
        // runCatching turns any decoding exception from malformed or mismatched input into null,
        // so callers must check for null instead of catching errors.
        fun fromJson(str: String): ChangeUserNameResult? = runCatching {
            jsonPersonalizationParser.decodeFromString(serializer(), str)
        }.getOrNull()
    }
}
