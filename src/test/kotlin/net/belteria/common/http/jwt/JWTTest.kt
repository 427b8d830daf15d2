/*
 * Checks that JWT.parse decodes the unpadded, URL-safe Base64 header and payload of a token whose
 * third segment is just "sig".
 */
package net.belteria.common.http.jwt

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

class JWTTest {

    private fun segment(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.encodeToByteArray())

    @Test
    fun parseReadsHeaderAndPayloadOfAnUnpaddedToken() {
        // "?>" makes the URL-safe alphabet matter: its Base64 holds "/" or "_".
        val token = segment("""{"alg":"RS256","kid":"k?>","typ":"JWT"}""") + "." +
            segment("""{"sub":"user-1","aud":"app","exp":1700000000,"iat":1699990000,"extra":true}""") + ".sig"
        assertEquals(false, token.contains('='))
        val jwt = JWT.parse(token)
        assertEquals(JWT.Header(alg = "RS256", kid = "k?>", typ = "JWT"), jwt.header)
        // The single aud string becomes a one-item list, the numeric iat becomes a string, and the
        // unknown "extra" key is ignored.
        assertEquals(JWT.Payload(exp = 1700000000, aud = listOf("app"), sub = "user-1", iat = "1699990000"), jwt.payload)
    }
}
