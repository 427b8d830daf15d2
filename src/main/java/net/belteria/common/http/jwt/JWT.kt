/*
 * Decodes a JSON Web Token into its header and payload without reading any third segment. parse
 * splits the token on dots, base64-decodes the first two segments and decodes each as JSON into
 * Header and Payload. The aud claim passes through StringListSerializer, so a single string and an
 * array both become a list.
 */
package net.belteria.common.http.jwt

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.serializer
import net.belteria.common.http.Base64
import net.belteria.common.util.jsonNonstrict

public data class JWT(val header: Header, val payload: Payload) {
    @Serializable
    data class Header(
        val alg: String? = null,
        val kid: String? = null,
        val typ: String? = null,
        val x5t: String? = null,
    )

    /**
     * Every claim defaults to null, so a payload that leaves any of them out still decodes.
     */
    @Serializable
    data class Payload(
        val nbf: Long? = null,
        val exp: Long? = null,
        val iss: String? = null,
        @Serializable(with = StringListSerializer::class) val aud: List<String>? = null,
        val sub: String? = null,
        val iat: String? = null,
        val jti: String? = null,
    )

    companion object {
        fun parse(token: String): JWT {
            // A token with no dot makes list[1] throw IndexOutOfBoundsException; "a.b.c" gives
            // three parts, and only a and b are decoded.
            val list = token.split(".")
            val header = jsonNonstrict.decodeFromString(
                Header.serializer(),
                Base64.decodeFromBase64(list[0]).decodeToString()
            )
            val payload = jsonNonstrict.decodeFromString(
                Payload.serializer(),
                Base64.decodeFromBase64(list[1]).decodeToString()
            )
            return JWT(header, payload)
        }
    }

    // Accepts a single value where a list is expected by wrapping it in an array
    private object StringListSerializer :
        JsonTransformingSerializer<List<String>>(serializer<List<String>>()) {
        /**
         * A bare "x" becomes ["x"], and arrays pass through unchanged.
         */
        override fun transformDeserialize(element: JsonElement): JsonElement =
            if (element !is JsonArray) JsonArray(listOf(element)) else element
    }

}
