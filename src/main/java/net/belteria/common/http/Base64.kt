package net.belteria.common.http

/**
 * Base64 as JWTs use it: the URL-safe alphabet, padding optional when reading.
 */
object Base64 {

    /** Decodes standard or URL-safe Base64, with or without padding. */
    fun decodeFromBase64(string: String): ByteArray =
        java.util.Base64.getUrlDecoder().decode(string.replace('+', '-').replace('/', '_'))
}
