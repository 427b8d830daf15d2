/*
 * Carries a password-change request (name, current and new password, client) and converts it to
 * and from JSON with the shared personalization parser, using the wire names set by SerialName.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class ChangePasswordData(
    @SerialName("name") val name: String?,
    @SerialName("Password") val password: String?,
    @SerialName("NewPassword") val newPassword: String?,
    @SerialName("Client") val client: String?,
) {
    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str: String): ChangePasswordData? {
            return try {
                jsonPersonalizationParser.decodeFromString(
                    deserializer = serializer(),
                    string = str,
                )
            } catch (e: Throwable) {
                // Every decoding error is caught and returned as null, so callers never see what
                // caused the failure.
                null
            }
        }
    }

}
