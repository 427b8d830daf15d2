/*
 * Holds the server's boolean "Success" flag and converts it to and from JSON with the shared
 * personalization parser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class FavourPaymethodResult(@SerialName("Success") val success: Boolean) {
    companion object {
        /**
         * Any Throwable raised while decoding, such as for malformed input, is caught and returned
         * as null, so callers must handle a null result.
         */
        fun fromJson(str: String): FavourPaymethodResult? = try { jsonPersonalizationParser.decodeFromString(serializer(), str) } catch (e: Throwable) { null }
    }
    fun toJson() = jsonPersonalizationParser.encodeToString(serializer(), this)
}
