/*
 * Pairs an annotation with a nested Credentials value, and serializes both through the same shared
 * parser so the credentials sit as an object under the Credentials key.
 */
package net.belteria.personalization.data.customer.deactivate.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class DeactivationData(
    @SerialName("Annotation") val annotation: String,
    @SerialName("Credentials") val credentials: Credentials
) {

    fun toJson(): String = jsonPersonalizationParser.encodeToString(Companion.serializer(), this)

    companion object {
        fun fromJson(str: String): DeactivationData? {
            // Returns null when any decoding step fails, including one inside the nested
            // credentials.
            return try {
                jsonPersonalizationParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
