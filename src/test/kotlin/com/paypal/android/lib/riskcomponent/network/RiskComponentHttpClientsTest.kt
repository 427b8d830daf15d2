package com.paypal.android.lib.riskcomponent.network

import android.net.Uri
import com.paypal.android.lib.riskcomponent.network.BeaconRequestHttpClient.BeaconHttpClientFactoryImpl
import com.paypal.android.lib.riskcomponent.network.RiskComponentHttpClient.RiskComponentHttpClientFactoryImpl
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Both HTTPS clients against a local HttpsServer whose self-signed key the test makes with keytool. */
@RunWith(RobolectricTestRunner::class)
class RiskComponentHttpClientsTest {
    /**
     * Header names are lowercased, so lookups do not depend on how the client spelt them.
     */
    private class Seen(val method: String, val headers: Map<String, String?>, val body: ByteArray)

    private lateinit var server: HttpsServer
    private lateinit var defaultFactory: SSLSocketFactory
    private lateinit var defaultVerifier: HostnameVerifier
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    @Volatile private var seen: Seen? = null

    @Before
    fun startServer() {
        val pass = "changeit".toCharArray()
        // Only the path is kept, so keytool creates the file itself; deleteOnExit removes what it
        // writes.
        val keyStoreFile = File.createTempFile("test-keystore", ".p12").apply { delete(); deleteOnExit() }
        // The keytool of the running JDK, so none is needed on the PATH.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", keyStoreFile.path,
            "-storepass", String(pass), "-keypass", String(pass),
        ).redirectErrorStream(true).start()
        // Reading the output before waitFor keeps keytool from blocking on a full pipe; stderr is
        // merged in for the failure message.
        val output = process.inputStream.bufferedReader().readText()
        // A timeout (waitFor returns false) or a non-zero exit fails setup and shows keytool's
        // output.
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "keytool failed: $output" }
        val keyStore = KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, pass) } }

        val serverContext = SSLContext.getInstance("TLS").apply {
            // Key managers only: the server presents the generated certificate.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, pass) }.keyManagers, null, null)
        }
        val clientContext = SSLContext.getInstance("TLS").apply {
            // Trust managers built from the same keystore, so the client accepts the server's
            // self-signed certificate.
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }.trustManagers, null)
        }

        // Port 0 lets the system pick a free port, which uri() reads back.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(serverContext)
        // Both paths reply with "reply from <path>"; only the status differs (200 or 404).
        for ((path, status) in listOf("/ok" to 200, "/missing" to 404)) {
            server.createContext(path) { exchange ->
                seen = Seen(
                    exchange.requestMethod,
                    exchange.requestHeaders.mapValues { it.value.firstOrNull() }.mapKeys { it.key.lowercase() },
                    exchange.requestBody.readBytes(),
                )
                val reply = "reply from $path".toByteArray()
                // The exact length is announced, so the client gets a fixed-length body.
                exchange.sendResponseHeaders(status, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
        }
        server.start()

        // These defaults are static for the whole JVM, so they are saved here for stopServer to
        // put back.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { host, _ -> host == "127.0.0.1" }
    }

    @After
    fun stopServer() {
        // Restoring in After also runs when a test fails, so later tests never inherit the local
        // setup.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier)
        server.stop(0)
    }

    /**
     * Uri.parse works here because the tests run under Robolectric.
     */
    private fun uri(path: String) = Uri.parse("https://127.0.0.1:${server.address.port}$path")

    @Test
    fun beaconClientGetsWithCallerHeadersAndReadsBody() {
        val client = BeaconHttpClientFactoryImpl().createHttpClient()
        client.setUri(uri("/ok"))
        client.setHeader(mapOf("X-Beacon" to "b1"))

        // execute() without a body sends a GET and returns the status.
        assertEquals(200, client.execute())
        assertEquals("reply from /ok", String(client.responseContent))
        // The !! fails the test if the server never saw a request.
        val request = seen!!
        assertEquals("GET", request.method)
        assertEquals("b1", request.headers["x-beacon"])
    }

    @Test
    fun riskClientPostsExactBodyAndReadsResponse() {
        val payload = "{\"risk\":[1,2,3]}".toByteArray()
        val client = RiskComponentHttpClientFactoryImpl().createHttpClient()
        client.setUri(uri("/ok"))
        client.setHeader(mapOf("Content-Type" to "application/json"))

        assertEquals(200, client.execute(payload))
        assertEquals("reply from /ok", String(client.responseContent))
        val request = seen!!
        assertEquals("POST", request.method)
        // The body must arrive byte for byte, with nothing added or re-encoded.
        assertArrayEquals(payload, request.body)
        assertEquals("application/json", request.headers["content-type"])
    }

    @Test
    fun non200GivesStatusAndEmptyBodyForBothClients() {
        val beacon = BeaconHttpClientFactoryImpl().createHttpClient()
        beacon.setUri(uri("/missing"))
        beacon.setHeader(emptyMap())
        // The server still sends a body with 404, yet both clients report empty content.
        assertEquals(404, beacon.execute())
        assertEquals(0, beacon.responseContent.size)

        val risk = RiskComponentHttpClientFactoryImpl().createHttpClient()
        risk.setUri(uri("/missing"))
        // The risk client runs without any setHeader call.
        assertEquals(404, risk.execute("x".toByteArray()))
        assertEquals(0, risk.responseContent.size)
    }
}
