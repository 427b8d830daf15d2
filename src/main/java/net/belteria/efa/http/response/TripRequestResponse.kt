/*
 * Decodes a trip-request JSON reply into journeys plus the shared EFA response fields, returning
 * null instead of throwing when input is absent or cannot be decoded.
 */
package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Journey

/**
 * Every property has a default, so keys missing from the JSON leave empty lists or nulls.
 */
@Serializable
data class TripRequestResponse(
    val journeys: List<Journey> = emptyList(),
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = emptyList(),
    override val version: String = ""
)  : EFAResponse {
    companion object {
        fun parse(json: String?): TripRequestResponse? {
            json ?: return null

            try {
                return jsonNonstrict.decodeFromString(serializer(), json)
            } catch (e: Exception) {
                // Decoding errors are printed and swallowed, so callers see null, just as for null
                // input.
                println(e.message)
                return null
            }
        }
    }
}
