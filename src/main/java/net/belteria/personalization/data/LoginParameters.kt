/*
 * Bundles a client ID with token result parameters and encodes both as one JSON object through the
 * shared personalization parser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class LoginParameters(val clientID: String, val tokenResultParameters: TokenResultParameters) {
    fun toJson() = jsonPersonalizationParser.encodeToString(serializer(), this)
}
