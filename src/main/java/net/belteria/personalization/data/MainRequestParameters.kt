/*
 * Bundles a base URL, client and access-token parameters, and converts them to and from JSON
 * through the shared jsonPersonalizationParser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class MainRequestParameters(
    val baseUrl: String,
    val client: String,
    val accessTokenRequestParameters: AccessTokenRequestParameters,
) {
    fun toJson() = jsonPersonalizationParser.encodeToString(value = this)

    companion object {
        // Any decoding failure, such as malformed JSON, yields null instead of throwing, so
        // callers must handle a null result.
        fun fromJson(str: String): MainRequestParameters? = runCatching {
            jsonPersonalizationParser.decodeFromString<MainRequestParameters>(str)
        }.getOrNull()
    }
}
