/*
 * Models a stop-finder reply, with its matched locations and the fields shared by EFA responses,
 * and decodes it from JSON through a companion parser that returns null instead of throwing.
 */
package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Location

/**
 * Every property has a default, so a reply that lacks any key still decodes, with empty lists or
 * null in its place.
 */
@Serializable
data class StopFinderRequestResponse(
    val locations: List<Location> = emptyList(),
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = emptyList(),
    override val version: String = ""
) : EFAResponse {
    companion object {
        fun parse(json: String?): StopFinderRequestResponse? {
            // A null input skips decoding and yields null.
            return json?.run {
                try {
                    jsonNonstrict.decodeFromString(serializer(), json)
                } catch (e: Exception) {
                    // Any decoding failure is printed and turned into null, so callers cannot tell
                    // malformed JSON from a null input.
                    println(e)
                    null
                }
            }
        }
    }
}
