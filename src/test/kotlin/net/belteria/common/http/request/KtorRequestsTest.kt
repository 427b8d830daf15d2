/*
 * Exercises the GET, JSON POST, JSON PATCH and JSON DELETE request classes against one
 * RecordingServer. Each is run with a full URL, optional extra headers and a BearerTokenAuth.
 * Every subclass supplies only a log tag and serializers; run encodes the payload as JSON, adds
 * the Authorization header and decodes the answer with responseSerializer. The other tests cover a
 * POST with a null payload, and failures that come back as errors: HTTP statuses, a closed port,
 * and a 200 answer that is not JSON.
 */
package net.belteria.common.http.request

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.RecordingServer
import net.belteria.common.http.auth.BearerTokenAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KtorRequestsTest {

    @Serializable
    data class Stop(val key: String, val name: String? = null)

    /**
     * path repeats the tail of the URL given to run. The asserted URI below shows it is not
     * appended a second time.
     */
    private class ListStops : GetHttpRequest<List<Stop>>() {
        override val path = "/Subscription/app/Stop"
        override val logTag = "ListStops"
        override val responseSerializer = ListSerializer(Stop.serializer())
    }

    private class AddStops(stops: List<Stop>?) : JsonPostHttpRequest<List<Stop>, List<Long>>(stops) {
        override val logTag = "AddStops"
        override val payloadSerializer: KSerializer<List<Stop>> = ListSerializer(Stop.serializer())
        override val responseSerializer = ListSerializer(Long.serializer())
    }

    private class RenameStop(stop: Stop) : JsonPatchHttpRequest<Stop, String>(stop) {
        override val logTag = "RenameStop"
        override val payloadSerializer = Stop.serializer()
        override val responseSerializer = String.serializer()
    }

    private class RemoveStops(ids: List<Long>) : JsonDeleteHttpRequest<List<Long>>(ids) {
        override val logTag = "RemoveStops"
        override val payloadSerializer = ListSerializer(Long.serializer())
        /**
         * With a null responseSerializer, the empty 200 body of the DELETE is not decoded and the
         * call ends without error.
         */
        override val responseSerializer = null
    }

    @Test
    fun eachMethodSendsAuthAndJsonAndDecodesTheAnswer() = runBlocking {
        RecordingServer { method, _ ->
            when (method) {
                "GET" -> 200 to """[{"key":"de:1","name":"Main","extra":1}]"""
                "POST" -> 200 to "[7,8]"
                "PATCH" -> 200 to "\"done\""
                else -> 200 to ""
            }
        }.use { server ->
            val auth = BearerTokenAuth("t0k")
            val url = server.baseUrl + "/Subscription/app/Stop"
            // The "extra" key in the answer is ignored while decoding a Stop.
            assertEquals(listOf(Stop("de:1", "Main")), ListStops().run(url, null, auth).data)
            assertEquals(listOf(7L, 8L), AddStops(listOf(Stop("de:2"))).run(url, null, auth).data)
            assertEquals("done", RenameStop(Stop("de:2", "New")).run(url, null, auth).data)
            val deleted = RemoveStops(listOf(7L)).run(url, mapOf("X-Trace" to "1"), auth)
            assertNull(deleted.error())

            val (get, post, patch, delete) = server.received
            assertEquals(listOf("GET", "POST", "PATCH", "DELETE"), server.received.map { it.method })
            assertEquals(List(4) { "Bearer t0k" }, server.received.map { it.headers["authorization"] })
            assertEquals("/Subscription/app/Stop", get.uri)
            // The null name is written out as an explicit null, not left out.
            assertEquals("""[{"key":"de:2","name":null}]""", post.body)
            assertEquals("application/json", post.headers["content-type"])
            assertEquals("""{"key":"de:2","name":"New"}""" to "application/json", patch.body to patch.headers["content-type"])
            assertEquals("[7]" to "application/json", delete.body to delete.headers["content-type"])
            // RecordingServer lowercases header names, so the X-Trace header passed to run is
            // looked up as "x-trace".
            assertEquals("1", delete.headers["x-trace"])
        }
    }

    @Test
    fun aPostWithoutPayloadReachesTheServer() = runBlocking {
        RecordingServer { _, _ -> 200 to "[]" }.use { server ->
            val result = AddStops(null).run(server.baseUrl + "/Service/app/Delete/5", null, BearerTokenAuth("t"))
            assertNull(result.error())
            // A null payload still sends a POST, with an empty body.
            assertEquals("POST" to "", server.received.single().method to server.received.single().body)
        }
    }

    @Test
    fun failuresComeBackAsErrors() = runBlocking {
        RecordingServer { _, path -> if (path == "/missing") 404 to "{}" else 500 to "oops" }.use { server ->
            assertEquals(404, ListStops().run(server.baseUrl + "/missing", null, null).error()!!.code)
            val failed = AddStops(listOf(Stop("x"))).run(server.baseUrl + "/broken", null, null)
            assertEquals(500 to null, failed.error()!!.code to failed.data)
        }
        val refused = ListStops().run(RecordingServer.closedAddress() + "/x", null, null)
        assertEquals(CommonErrorCodes.NoInternetConnection.code, refused.error()!!.code)
        RecordingServer { _, _ -> 200 to "not json" }.use { server ->
            assertEquals(CommonErrorCodes.InternalError.code, ListStops().run(server.baseUrl, null, null).error()!!.code)
        }
    }
}
