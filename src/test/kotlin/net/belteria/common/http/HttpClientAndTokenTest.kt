/*
 * Exercises the token exchange end to end against a local RecordingServer. TokenRequestGenerator
 * builds the request from a Payload, httpRequestAsync sends it, and parseResponse turns the answer
 * into a Response, or null for a refusal. The recorded request shows exactly what went out. A port
 * where nothing listens checks that an unreachable host raises NotConnectedToInternetException.
 */
package net.belteria.common.http

import kotlinx.coroutines.runBlocking
import net.belteria.common.http.oauth2.TokenRequestGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpClientAndTokenTest {

    private val payload = TokenRequestGenerator.Payload(
        client_id = "app", provider = null, grant_type = "authorization_code",
        code = "c0de", scope = "openid", redirect_uri = "app://done"
    )

    @Test
    fun tokenRequestPostsTheFormAndParsesTheAnswer() = runBlocking {
        RecordingServer { _, _ ->
            200 to """{"access_token":"A","expires_in":300,"token_type":"Bearer","scope":"openid","id_token":"I"}"""
        }.use { server ->
            val generator = TokenRequestGenerator(server.baseUrl + "/token", payload)
            val response = httpRequestAsync(generator.getRequest())
            assertEquals(200, response.statusCode.code)
            assertEquals(TokenRequestGenerator.Response("A", 300, "Bearer", "openid"), generator.parseResponse(response))
            val received = server.received.single()
            assertEquals("POST", received.method)
            assertEquals("application/x-www-form-urlencoded", received.headers["content-type"])
            // provider is null and is left out of the form. The fields keep the Payload order, and
            // redirect_uri is sent as written, with "://" not percent-escaped.
            assertEquals("client_id=app&grant_type=authorization_code&code=c0de&scope=openid&redirect_uri=app://done", received.body)
        }
    }

    @Test
    fun refusedTokenAndUnreachableHost() = runBlocking {
        RecordingServer { _, _ -> 400 to """{"error":"invalid_grant"}""" }.use { server ->
            val generator = TokenRequestGenerator(server.baseUrl + "/token", payload)
            val response = httpRequestAsync(generator.getRequest())
            // A 400 answer still arrives as a response with its body; only parseResponse returns
            // null for it.
            assertEquals("error answers carry their body", """{"error":"invalid_grant"}""", response.body!!.decodeToString())
            assertNull(generator.parseResponse(response))
        }
        try {
            httpRequestAsync(HTTPRequest(url = RecordingServer.closedAddress() + "/x"))
            // AssertionError is not a NotConnectedToInternetException, so it passes the catch
            // below and fails the test when no exception was thrown.
            throw AssertionError("no exception")
        } catch (e: NotConnectedToInternetException) {
            assertTrue(e.request.url.endsWith("/x"))
        }
    }
}
