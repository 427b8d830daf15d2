/*
 * Holds the four login fields of a deactivation request and converts them to and from JSON through
 * the shared parser, using the capitalized key names from SerialName.
 */
package net.belteria.personalization.data.customer.deactivate.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class Credentials(
    @SerialName("Client") val client: String,
    @SerialName("Name") val name: String,
    @SerialName("Organization") val organization: String,
    @SerialName("Password") val password: String
) {
    fun toJson(): String = jsonPersonalizationParser.encodeToString(Companion.serializer(), this)

    companion object {
        fun fromJson(str: String): Credentials? {
            // Any exception thrown while decoding, such as malformed JSON, becomes null, so
            // callers must check the result.
            return try {
                jsonPersonalizationParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
