/*
 * Runs two Ktor-based requests against a RecordingServer: a GET whose endpoint carries an OData
 * query, and a multipart POST of raw bytes. Each run joins the base URL with endPoint, sends the
 * token as a Bearer header and decodes the body with the request's serializer. A 401 with an empty
 * body checks that the status comes back as the error code.
 */
package net.belteria.common.http.base

import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import net.belteria.common.http.RecordingServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KtorRequestTest {

    @Serializable
    data class Tickets(val value: List<String> = emptyList(), override val error: ResponseError? = null) : Request.Response

    private class SavedTickets : GetRequestKtor<Tickets>() {
        /**
         * "\$" stops Kotlin from reading $count and $filter as string templates.
         */
        override val endPoint = "OData/Ticket/?\$count=true&\$filter=(Usage eq 2)"
        override val logTag = "SavedTickets"
        override fun getResponseSerializer() = Tickets.serializer()
    }

    private class Upload(image: ByteArray) : MultipartPostRequestKtor<ByteArray, List<Long>>(image) {
        override val endPoint = "TicketEntitlement"
        override val logTag = "Upload"
        override val bodyType = PostBodyType.Multipart
        override val payloadSerializer = ByteArraySerializer()
        override val responseSerializer = ListSerializer(Long.serializer())
        override fun generateBody() = MultiPartFormDataContent(formData { append("files", payload!!) })
    }

    @Test
    fun getEncodesTheQueryAndMultipartPostsTheBytes() = runBlocking {
        RecordingServer { method, _ -> if (method == "GET") 200 to """{"value":["t1"]}""" else 200 to "[42]" }.use { server ->
            val saved = SavedTickets().run(server.baseUrl + "/", "tok")
            assertEquals(listOf("t1"), saved.data!!.value)
            assertNull(saved.error())
            val uploaded = Upload(byteArrayOf(1, 2, 3)).run(server.baseUrl, "tok")
            assertEquals(listOf(42L), uploaded.data)

            val (get, post) = server.received
            // Only the spaces are percent-escaped. "$", "?", "(" and ")" in the endpoint reach the
            // server unchanged.
            assertEquals("/OData/Ticket/?\$count=true&\$filter=(Usage%20eq%202)", get.uri)
            assertEquals("Bearer tok" to "Bearer tok", get.headers["authorization"] to post.headers["authorization"])
            // A multipart content type carries a boundary parameter after "multipart/form-data",
            // hence startsWith rather than equality.
            assertTrue(post.headers["content-type"]!!.startsWith("multipart/form-data"))
            assertTrue(post.body.contains("name=files"))
        }
        RecordingServer { _, _ -> 401 to "" }.use { server ->
            assertEquals(401, SavedTickets().run(server.baseUrl).error()!!.code)
        }
    }
}
