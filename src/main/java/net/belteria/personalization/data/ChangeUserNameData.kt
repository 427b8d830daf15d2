/*
 * Holds a user name change request (name, password, client, organization) and converts it to and
 * from JSON with capitalized keys. Both directions use the shared jsonPersonalizationParser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class ChangeUserNameData(
    @SerialName("Name")
    val name: String?,
    @SerialName("Password")
    val password: String?,
    @SerialName("Client")
    val client: String?,
    @SerialName("Organization")
    val organization: String?
) {

    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(str: String): ChangeUserNameData? {
            return try {
                jsonPersonalizationParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                // Decoding errors of every kind become null, so a null result does not say why the
                // input was rejected.
                null
            }
        }
    }
}
