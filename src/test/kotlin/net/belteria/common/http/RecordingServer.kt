package net.belteria.common.http

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A local server for the HTTP tests: answers every request with the status and body that
 * [answer] gives for its method and path, and keeps what it received.
 */
class RecordingServer(private val answer: (method: String, path: String) -> Pair<Int, String>) : AutoCloseable {

    /**
     * Header names are lowercased, and repeated values are joined with commas.
     */
    class Received(val method: String, val uri: String, val headers: Map<String, String>, val body: String)

    val received = mutableListOf<Received>()
    /**
     * Port 0 takes a free port, and baseUrl reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") }.mapKeys { it.key.lowercase() }
            val body = exchange.requestBody.readBytes().decodeToString()
            // Handlers run on the server's thread, so additions are synchronized on the list.
            synchronized(received) { received.add(Received(exchange.requestMethod, exchange.requestURI.toString(), headers, body)) }
            val (status, text) = answer(exchange.requestMethod, exchange.requestURI.path)
            val bytes = text.encodeToByteArray()
            // For HttpServer, -1 means no body. A length of 0 would switch the response to chunked
            // encoding.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /** An address on this machine where nothing listens. */
        fun closedAddress(): String {
            val socket = java.net.ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))
            val port = socket.localPort
            // Closing the socket frees the port, so connects to it are refused while it stays
            // unused.
            socket.close()
            return "http://127.0.0.1:$port"
        }
    }
}
