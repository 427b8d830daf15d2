package net.belteria.ticketing.http.efa

import kotlinx.serialization.Serializable
import net.belteria.efa.model.EFA
import net.belteria.ticketing.jsonTicketingParser

/**
 * The EFA server the ticketing library asks for tariff data, as the app hands it over at "init".
 *
 * @property baseUrl the server's root, the request name is appended after one "/"
 * @property timeZone the zone dates and times are sent in; null means the device's zone
 */
@Serializable
data class EfaBackend(
    val key: String = "",
    val baseUrl: String,
    val timeZone: String? = null
) {
    /** The EFA settings the requests are built from. */
    fun toEfa(): EFA = EFA(baseUrl = baseUrl, timeZone = timeZone)

    /**
     * Encoded with the same parser fromJson uses, so its output decodes back to an equal backend.
     */
    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

    companion object {
        /** Null for JSON that is malformed or lacks the base URL. */
        fun fromJson(str: String): EfaBackend? =
            runCatching { jsonTicketingParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
