/*
 * Drives the efa_push_plugin the way the host side would, calling methods by name through
 * PluginHost.call against a local PushServer. Each test calls init first, pointing the plugin at
 * that server. updateToken then registers a profile, which the subscription calls need; a call
 * made before it replies NotRegistered. After each test the server is stopped and
 * Configuration.appenders is cleared, since that shared logger state is changed by
 * setConsoleLoggingEnabled.
 */
package net.belteria.efa_push_plugin

import example.PluginHost
import example.Reply
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.push.PushError
import net.belteria.push.PushErrorCodes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.PushServer

@RunWith(RobolectricTestRunner::class)
class EfaPushPluginTest {

    /**
     * Each test gets its own server and host. Both are var because some tests replace them partway
     * through.
     */
    private var server = PushServer().start()
    private var host = PluginHost()
    /**
     * The reply for a success that carries no value.
     */
    private val ok = Reply("success")

    @After
    fun tearDown() {
        server.stop()
        Configuration.appenders.clear()
    }

    private fun push(method: String, arguments: Any? = null) = host.call("efa_push_plugin", method, arguments)

    /**
     * Points the plugin at the local server's base URL.
     */
    private fun init() = push("init", hashMapOf("baseUrl" to server.baseUrl, "channel" to "app", "isDebugMode" to false))

    /**
     * The stored profile as a JSON string, or null when no profile exists.
     */
    private fun profile() = push("getProfile").value as String?

    @Test
    fun initLoggingAndLogFilesAndUnknownMethods() {
        assertEquals(ok, init())
        assertEquals(ok, push("setConsoleLoggingEnabled", hashMapOf("isDebugMode" to true)))
        // Turning console logging on adds ConsoleOutputAppender to the shared appenders, and
        // turning it off removes it again.
        assertTrue(ConsoleOutputAppender in Configuration.appenders)
        assertEquals(ok, push("setConsoleLoggingEnabled", hashMapOf("isDebugMode" to false)))
        assertTrue(ConsoleOutputAppender !in Configuration.appenders)
        assertEquals(ok, push("updateToken", "t1"))
        val paths = push("getLogFilePaths").value as List<*>
        assertTrue(paths.single().toString().endsWith("/logs/BELTERIA_PUSH.log"))
        // A method the plugin does not handle replies notImplemented and not an error.
        assertEquals(Reply("notImplemented"), push("listTopics"))
    }

    @Test
    fun updateTokenRegistersOnceThenSendsOnlyNewTokens() {
        init()
        // Before any token has been sent, no profile exists.
        assertEquals(Reply("success", null), push("getProfile"))
        assertEquals(ok, push("updateToken", "t1"))
        val registered = profile()!!
        // The first token registers a profile whose Reference is the token, followed by an Id.
        assertTrue(registered.startsWith("{\"Reference\":\"t1\",\"Id\":\""))
        assertEquals(ok, push("updateToken", "t2"))
        // A new token changes only the Reference; the Id stays the same.
        assertEquals(registered.replace("t1", "t2"), profile())
        server.stop()
        // With the server down, repeating the current token still succeeds because nothing is
        // sent, while a new token has to reach the server and fails with code BelteriaError.
        assertEquals("the same token sends nothing", ok, push("updateToken", "t2"))
        val unreachable = push("updateToken", "t3")
        assertEquals("BelteriaError", unreachable.code)
        assertTrue(unreachable.value.toString().startsWith("net.belteria.common(2)"))
    }

    @Test
    fun stopsAreSubscribedListedAndUnsubscribed() {
        init()
        push("updateToken", "t1")
        val stops = """[{"Key":"de:1","Name":"Main","Times":[{"From":420,"To":540,"DaysOfWeek":31}]},{"Key":"de:2","Name":"Park","Times":[]}]"""
        assertEquals(ok, push("subscribeStops", stops))
        // Listing returns each subscription as sent, plus an Id numbered from 1 in the order of
        // subscription.
        val listed = """[{"Key":"de:1","Name":"Main","Times":[{"From":420,"To":540,"DaysOfWeek":31}],"Id":1},""" +
            """{"Key":"de:2","Name":"Park","Times":[],"Id":2}]"""
        assertEquals(Reply("success", listed), push("getSubscribedStops"))
        // unsubscribeStops takes a JSON array of the Ids given in the listing.
        assertEquals(ok, push("unsubscribeStops", "[1]"))
        assertEquals(Reply("success", """[{"Key":"de:2","Name":"Park","Times":[],"Id":2}]"""), push("getSubscribedStops"))
    }

    @Test
    fun linesAreSubscribedListedAndUnsubscribed() {
        init()
        push("updateToken", "t1")
        assertEquals(ok, push("subscribeLines", """[{"Key":"l:4","Name":"Tram 4","Times":[]},{"Key":"l:5","Name":"Bus 5","Times":[]}]"""))
        // Removing Id 2 leaves only the first line, still with Id 1.
        assertEquals(ok, push("unsubscribeLines", "[2]"))
        assertEquals(Reply("success", """[{"Key":"l:4","Name":"Tram 4","Times":[],"Id":1}]"""), push("getSubscribedLines"))
    }

    @Test
    fun deleteProfileSubscriptionDropsSubscriptionsAndProfile() {
        init()
        push("updateToken", "t1")
        val first = profile()
        push("subscribeStops", """[{"Key":"de:1","Name":"Main","Times":[]}]""")
        // Deleting replies true and removes the stored profile. The next updateToken registers a
        // new profile with a different value, and the earlier subscriptions are gone.
        assertEquals(Reply("success", true), push("deleteProfileSubscription"))
        assertEquals(null, profile())
        assertEquals(ok, push("updateToken", "t1"))
        assertNotEquals(first, profile())
        assertEquals(Reply("success", "[]"), push("getSubscribedStops"))
    }

    @Test
    fun callsBeforeRegistrationReportNotRegistered() {
        init()
        val reply = push("getSubscribedLines")
        // An error reply carries status "error", the PushError's string and the code
        // BelteriaError.
        assertEquals(Reply("error", PushError(PushErrorCodes.NotRegistered).toString(), "BelteriaError"), reply)
    }

    @Test
    fun aRefusedTokenComesBackAsAnError() {
        init()
        push("updateToken", "t1")
        server.stop()
        // A new server is started on the port taken from after the last ':' of the old base URL,
        // so the plugin reaches it without a new init.
        server = PushServer().start(server.baseUrl.substringAfterLast(":").toInt())
        val reply = push("updateToken", "t2")
        assertTrue(reply.value.toString().startsWith("net.belteria.common(401)"))
        // The refused update leaves the earlier token t1 in the stored profile.
        assertTrue("the refused token is not kept", profile()!!.contains("\"t1\""))
    }

    @Test
    fun theProfileSurvivesANewController() {
        init()
        push("updateToken", "t1")
        val registered = profile()
        // A new host starts a new controller, yet after init it finds the profile registered
        // earlier, so the profile is stored outside the controller instance.
        host = PluginHost()
        init()
        assertEquals(registered, profile())
        assertEquals(ok, push("subscribeStops", "[]"))
    }
}
