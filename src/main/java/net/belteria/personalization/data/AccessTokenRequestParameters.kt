/*
 * Carries the settings for an access token request and turns them into JSON text and back with the
 * shared parser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class AccessTokenRequestParameters(
    val accessTokenEndpoint: String,
    val grantType: String,
    val identifier: String,
    val secret: String,
    val redirectUrl: String
) {

    fun toJson(): String {
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }

    companion object {

        /**
         * Decoding fails if any of the five fields is missing, since none has a default.
         */
        fun fromJson(str: String): AccessTokenRequestParameters =
            jsonPersonalizationParser.decodeFromString(serializer(), str)

    }

}
