/*
 * Drives GetRequest and PostRequest subclasses through run against a RecordingServer. The first
 * test checks how run builds the URL: from baseUrl and endPoint, or from a full url or data string
 * taken as is. It also checks when the Bearer header is sent, and how body and content type come
 * from the payload serializer or an overridden payload(). The second test checks that every
 * failure reaches the caller as an error: an Error object in the JSON, an HTTP status, a body that
 * is not JSON, and a port where nothing listens.
 */
package net.belteria.common.http.base

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.RecordingServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RequestTest {

    /**
     * The Lookup answer carries an unknown "Other" key, and decoding still succeeds.
     */
    @Serializable
    data class Answer(
        @SerialName("Value") val value: Int? = null,
        @SerialName("Error") override val error: ResponseError? = null
    ) : Request.Response

    @Serializable
    data class Question(@SerialName("ID") val id: String)

    private class Lookup(override val endPoint: String = "Shop/Lookup") : GetRequest<Answer>() {
        override val logTag = "Lookup"
        override fun getResponseSerializer() = Answer.serializer()
    }

    private class Ask(question: Question?) : PostRequest<Question, Answer>(question) {
        override val endPoint = "Shop/Ask"
        override val logTag = "Ask"
        override fun getPayloadSerializer() = Question.serializer()
        override fun getResponseSerializer() = Answer.serializer()
    }

    /**
     * Overrides both payload() and the content type, so the body is the hand-built form string
     * instead of JSON.
     */
    private class AskAsForm(question: Question) : PostRequest<Question, Answer>(question) {
        override val endPoint = ""
        override val logTag = "AskAsForm"
        override val httpHeaderContentType = "application/x-www-form-urlencoded"
        override fun getResponseSerializer() = Answer.serializer()
        override fun payload() = "id=${payload?.id}&kind=form"
    }

    @Test
    fun runJoinsTheUrlSendsTokenAndBodyAndDecodes() = runBlocking {
        RecordingServer { _, path ->
            if (path.endsWith("Ask")) 200 to """{"Value":2,"Error":null}""" else 200 to """{"Value":1,"Other":"x"}"""
        }.use { server ->
            assertEquals(1, Lookup().run(baseUrl = server.baseUrl + "/api/", accessToken = "tok").data!!.value)
            assertEquals(2, Ask(Question("Q1")).run(server.baseUrl + "/api", "tok").data!!.value)
            // No access token is passed, so this request goes out without an authorization header.
            AskAsForm(Question("Q2")).run(baseUrl = server.baseUrl + "/token")
            Lookup().run(url = server.baseUrl + "/full?a=1")
            Lookup().run(data = server.baseUrl + "/XML_STOPFINDER_REQUEST?name=x")

            // List destructuring stops at component5, which fits these five requests, recorded in
            // the order they were sent.
            val (get, post, form, byUrl, byData) = server.received
            assertEquals("GET /api/Shop/Lookup" to "Bearer tok", "${get.method} ${get.uri}" to get.headers["authorization"])
            assertEquals("POST /api/Shop/Ask", "${post.method} ${post.uri}")
            assertEquals("""{"ID":"Q1"}""" to "application/json", post.body to post.headers["content-type"])
            assertEquals("/token" to "id=Q2&kind=form", form.uri to form.body)
            assertEquals("application/x-www-form-urlencoded" to null, form.headers["content-type"] to form.headers["authorization"])
            assertEquals(listOf("/full?a=1", "/XML_STOPFINDER_REQUEST?name=x"), listOf(byUrl.uri, byData.uri))
        }
    }

    @Test
    fun serverErrorsStatusesAndFailuresBecomeTheCallersError() = runBlocking {
        RecordingServer { _, path ->
            when (path) {
                "/Shop/Ask" -> 200 to """{"Error":{"Subject":"Order","Message":"sold out","MessageID":4711}}"""
                "/Shop/Lookup" -> 503 to "busy"
                else -> 200 to "<html/>"
            }
        }.use { server ->
            val refused = Ask(Question("Q")).run(server.baseUrl)
            assertEquals(4711 to "Order: sold out", refused.error()!!.code to refused.error()!!.message)
            val busy = Lookup().run(server.baseUrl)
            assertEquals(503 to null, busy.error()!!.code to busy.data)
            // "/other" falls through to the "<html/>" answer. That answer is not JSON, so decoding
            // fails and becomes InternalError rather than a status code.
            assertEquals(CommonErrorCodes.InternalError.code, Lookup("other").run(server.baseUrl).error()!!.code)
        }
        val unreachable = Lookup().run(RecordingServer.closedAddress())
        assertEquals(CommonErrorCodes.NoInternetConnection.code, unreachable.error()!!.code)
        assertNull(unreachable.data)
    }
}
