/*
 * Stand-in for the host the product lists (blueprint JSON) are read from, a plain stand-in:
 * GET /<path> answers the file <folder>/<path> as it is stored, whatever the
 * query (the app adds a cache buster). Nothing else is served.
 */
package stubs.servers

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** The product-list host: serves the files of one folder. */
object ProductListServer {

    /** Starts serving [folder] on 127.0.0.1 and [port] (0 picks a free one); stop it with `stop(0)`. */
    fun start(folder: File, port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/", handler(folder))
        server.start()
        return server
    }

    /** Answers GET /<path> with the file <folder>/<path> as stored, 404 for anything else; ShopServer serves its folder with it too. */
    fun handler(folder: File): HttpHandler {
        return HttpHandler { exchange ->
            exchange.use {
                val file = File(folder, it.requestURI.path.trimStart('/'))
                val found = it.requestMethod == "GET" && file.isFile
                val bytes = if (found) file.readBytes() else "Not found".encodeToByteArray()
                it.responseHeaders.add("Content-Type", if (found) "application/json" else "text/plain")
                it.sendResponseHeaders(if (found) 200 else 404, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }
}

/** Serves the folder given as second argument (default: the working folder) on the port given first (default 8081). */
fun main(args: Array<String>) {
    val server = ProductListServer.start(File(args.getOrNull(1) ?: "."), args.firstOrNull()?.toInt() ?: 8081)
    println("Product-list stand-in on http://127.0.0.1:${server.address.port}/")
}
