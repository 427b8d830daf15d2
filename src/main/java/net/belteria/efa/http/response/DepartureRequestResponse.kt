/*
 * Decodes departure request JSON into locations and stop events alongside the common EFA response
 * fields, returning null instead of throwing.
 */
package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Location
import net.belteria.efa.model.StopEvent

/**
 * Every property has a default, so keys missing from the JSON decode to empty lists, null or an
 * empty version.
 */
@Serializable
data class DepartureRequestResponse(
   val locations: List<Location> = emptyList(),
   val stopEvents: List<StopEvent> = emptyList(),
   override val error: EFAError? = null,
   override val serverInfo: EFAServerInfo? = null,
   override val systemMessages: List<EFASystemMessage> = emptyList(),
   override val version: String = ""
) : EFAResponse {

    companion object {

        fun parse(json: String?): DepartureRequestResponse? {
            json ?: return null
            return try {
                // Any decoding exception is printed and swallowed, so null covers both absent and
                // undecodable input.
                jsonNonstrict.decodeFromString(serializer(), json)
            } catch (err: Exception) {
                println(err)
                return null
            }
        }
    }
}
