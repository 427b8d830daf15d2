/*
 * Decodes a JSON string into a trips response, returning null when the input is null or cannot be
 * decoded.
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
 * Each property has a default, so fields absent from the JSON decode to their defaults rather than
 * failing.
 */
@Serializable
data class RecalcWayPointsRequestResponse(
    val trips: List<Journey> = listOf(),
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = listOf(),
    override val version: String = ""
) : EFAResponse {
    companion object {
        fun parse(json: String?): RecalcWayPointsRequestResponse? {
            if (json == null) {
                return null
            }
            // Any decoding exception is printed to standard output and swallowed, so callers get
            // null for both malformed and missing JSON.
            return try{
                jsonNonstrict.decodeFromString(RecalcWayPointsRequestResponse.serializer(), json)
            }catch (e:Exception){
                println(e)
                null
            }
        }
    }
}
