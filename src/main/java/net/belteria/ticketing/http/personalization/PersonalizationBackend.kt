/*
 * Holds a backend key and base URL and turns them to and from a JSON string with the shared
 * jsonTicketingParser.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
class PersonalizationBackend (
    val key: String,
    val baseUrl: String
) {
    fun toJson(): String {
        return jsonTicketingParser.encodeToString(PersonalizationBackend.serializer(), this)
    }
    companion object {
        /**
         * Any decode failure, such as malformed JSON or a missing key or baseUrl, is caught and
         * returned as null, so callers get null instead of an exception.
         */
        fun fromJson(str: String): PersonalizationBackend? {
            return try {
                jsonTicketingParser.decodeFromString(PersonalizationBackend.serializer(), str)
            } catch (t: Throwable) {
                null
            }
        }
    }
}
