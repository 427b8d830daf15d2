/*
 * Models a server reply to an add-info request: infos and an optional ISO 8601 timestamp plus the
 * shared EFAResponse fields. The companion's parse decodes raw JSON into it through jsonNonstrict.
 * Every property has a default, so missing keys fall back to empty values.
 */
package net.belteria.efa.http.response

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.EFAError
import net.belteria.efa.http.EFAResponse
import net.belteria.efa.http.EFAServerInfo
import net.belteria.efa.http.EFASystemMessage
import net.belteria.efa.model.Infos

@Serializable
data class AddInfoRequestRequestResponse(
    val infos: Infos = Infos(),
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val timeStamp:DateTime? = null,
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EFASystemMessage> = listOf(),
    override val version: String = ""
):EFAResponse {
    companion object{
        /**
         * Returns null both for null input and when decoding throws, so callers cannot tell the
         * two cases apart; the exception is only printed.
         */
        fun parse(json:String?): AddInfoRequestRequestResponse? {
            if (json == null) {
                return null
            }
            var response: AddInfoRequestRequestResponse? = null
            try {
                response = jsonNonstrict.decodeFromString(AddInfoRequestRequestResponse.serializer(), json)
            } catch (e: Exception) {
                println(e)
                return null
            }
            return response
        }
    }
}
