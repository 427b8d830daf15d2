/*
 * Maps a deactivation response to and from JSON with the shared jsonPersonalizationParser, using
 * the capitalized keys set by SerialName, and lets every field be null.
 */
package net.belteria.personalization.data.customer.deactivate.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class DeactivationResult(
    @SerialName("Authenticated")
    val authenticated: Boolean?,
    @SerialName("Deactivated")
    val deactivated: Boolean?,
    @SerialName("SubjectId")
    val subjectId: String?,
    @SerialName("Succeeded")
    val succeeded: Boolean?,
) {
    fun toJson(): String = jsonPersonalizationParser.encodeToString(this)
    companion object {
        fun fromJson(str: String): DeactivationResult? {
            return try {
                jsonPersonalizationParser.decodeFromString<DeactivationResult>(str)
            } catch (_: Throwable) {
                null
            }
        }
    }
}
