/*
 * Drives the personalization plugin end to end through its method channel on a Robolectric
 * runtime, against an account server. Every test goes through call or answer: call sends a method
 * name and an argument map to the host, and answer also parses the reply value as a JSON object.
 * The result extension then walks keys and list indexes into that object's "result" field and
 * returns JSON text, so strings keep their quotes. Most jobs need start first, which runs init,
 * then setMainRequestParameters, then an optional login, because parameters sent before init are
 * not kept. tearDown stops the server and clears the global logger appenders so no appender
 * carries over into the next test.
 */
package net.belteria.personalization_plugin

import example.PluginHost
import example.Reply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import net.belteria.common.logger.Appender
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.AccountServer

/**
 * Robolectric supplies the Android application object that the log-file test turns into a Context.
 */
@RunWith(RobolectricTestRunner::class)
class PersonalizationPluginTest {

    /**
     * JUnit builds a new instance of the class for each test method, so each test gets its own
     * freshly started server, and tearDown stops it.
     */
    private val server = AccountServer().start()
    private val host = PluginHost()
    /**
     * The reply for jobs that succeed with no payload: code "success" and an empty value, compared
     * by equality with whole replies.
     */
    private val ok = Reply("success", "")
    /**
     * The JSON that start sends. Its base URL and token endpoint both point at this test's server,
     * so login and refresh go to it. Parsed and printed again, it is also the expected answer of
     * getMainRequestParameters.
     */
    private val parameters = """{"baseUrl":"${server.baseUrl}","client":"app","accessTokenRequestParameters":""" +
        """{"accessTokenEndpoint":"${server.baseUrl}/token","grantType":"authorization_code","identifier":"app-id","secret":"s","redirectUrl":"app://login"}}"""

    @After
    fun tearDown() {
        server.stop()
        Configuration.appenders.clear()
    }

    /**
     * Calls one method on the personalization channel and passes timeoutMs, 10 000 ms unless
     * given, to the host; arguments stays null for jobs that take none.
     */
    private fun call(method: String, arguments: Any? = null, timeoutMs: Long = 10_000) =
        host.call("belteria.personalization/methodChannel", method, arguments, timeoutMs)

    /** The JSON object a call answers with. */
    private fun answer(method: String, vararg arguments: Pair<String, Any>): JsonObject =
        Json.parseToJsonElement(call(method, hashMapOf(*arguments)).value as String).jsonObject

    /** The element at [path] (keys and list indexes) in the answer's "result", as JSON text. */
    private fun JsonObject.result(vararg path: Any): String = path.fold(getValue("result")) { element: JsonElement, key ->
        if (key is Int) element.jsonArray[key] else element.jsonObject.getValue(key as String)
    }.toString()

    /**
     * Leaves the plugin initialised, configured and, unless loginCode is null, logged in. The
     * server echoes the code with a subject- prefix, so the default code-1 yields subject-code-1,
     * which the payment test uses as user and customer id.
     */
    private fun start(loginCode: String? = "code-1") {
        call("init", hashMapOf("isDebugMode" to false))
        call("setMainRequestParameters", hashMapOf("parameters" to parameters))
        // The login answer is parsed but not checked; answer throws here if the reply value is not
        // a JSON object string.
        loginCode?.let { answer("login", "code" to it, "codeVerifier" to "v") }
    }

    @Test
    fun initLoggingLogFilesCacheAndParameters() {
        // With isDebugMode true, init adds the console appender to the global Configuration, and
        // setConsoleLoggingEnabled with false removes it again.
        assertEquals(ok, call("init", hashMapOf("isDebugMode" to true)))
        assertTrue(ConsoleOutputAppender in Configuration.appenders)
        assertEquals(ok, call("setConsoleLoggingEnabled", hashMapOf("isDebugMode" to false)))
        assertTrue(ConsoleOutputAppender !in Configuration.appenders)
        assertEquals(ok, call("clearCache"))
        // The log file is created in the documents folder first; getLogsFile must then answer with
        // a one-element list holding its path.
        val log = Context(RuntimeEnvironment.getApplication()).resourcesManager
            .createFileInDocumentsFolder("logs/BELTERIA_PERSONALIZATION.log").apply { create() }
        assertEquals(Reply("success", listOf(log.path())), call("getLogsFile"))
        assertEquals(ok, call("setMainRequestParameters", hashMapOf("parameters" to parameters)))
        // Both sides are parsed and printed by the same JSON library, so the comparison does not
        // depend on the formatting of the sent text.
        assertEquals(Json.parseToJsonElement(parameters).toString(), answer("getMainRequestParameters").result())
    }

    @Test
    fun loginStatusRefreshAndLogout() {
        start(loginCode = null)
        // Before login the status prints as 2 and the result is JSON null.
        assertEquals(JsonNull to "2", answer("getLoginStatus").let { it["result"] to it["status"].toString() })
        // The code holds +, /, = and &, characters that form or URL encoding would change; the
        // session state must echo it unchanged after the subject- prefix.
        val login = answer("login", "code" to "c+1/=&x", "codeVerifier" to "v")
        assertEquals("1" to JsonNull, login["status"].toString() to login["error"])
        assertEquals("the code reaches the server as sent", "\"subject-c+1/=&x\"", login.result("tokenResultParameters", "sessionState"))
        // getLoginStatus after login answers with exactly the login answer, so the plugin keeps
        // that whole answer as its state.
        assertEquals(login, answer("getLoginStatus"))
        val refreshed = answer("refreshToken")
        // A refresh must yield a different token, and from then on getLoginStatus reports the
        // refreshed result rather than the login one.
        assertNotEquals(login.result("tokenResultParameters", "token"), refreshed.result("tokenResultParameters", "token"))
        assertEquals(refreshed["result"], answer("getLoginStatus")["result"])
        assertEquals(ok, call("logout"))
        assertEquals("2", answer("getLoginStatus")["status"].toString())
    }

    @Test
    fun profileJobs() {
        start()
        assertEquals("1", answer("createProfile", "provider" to "app").result())
        // The property starts with a null ID. The next steps read back the ID the profile then has
        // and pass it on as JSON text, so a string ID would keep its quotes.
        val profile = """{"FirstName":"Ada","User":{"Name":"","UserProperty":[{"ID":null,"UserID":1,"Key":"Question","Value":"Pet?"}]}}"""
        assertEquals(JsonNull, answer("updateUserProfile", "profileAsJson" to profile, "userId" to "1")["error"])
        assertEquals("\"Ada\"", answer("getUserProfile").result("FirstName"))
        val propertyId = answer("getUserProfile").result("User", "UserProperty", 0, "ID")
        val question = """{"Key":"Question","Value":"Teacher?","UserID":1}"""
        assertEquals(JsonNull, answer("changeSecurityQuestion", "changeSecurityQuestionParameterAsJson" to question, "userPropertyId" to propertyId)["error"])
        assertEquals("\"Teacher?\"", answer("getUserProfile").result("User", "UserProperty", 0, "Value"))
        val name = """{"Name":"ada","Password":"","Client":"app","Organization":"o"}"""
        assertEquals("true", answer("changeUserName", "changeUserNameDataAsJson" to name).result("Succeeded"))
        val password = """{"name":"ada","Password":"","NewPassword":"pw","Client":"app"}"""
        assertEquals("true", answer("changePassword", "changePasswordDataAsJson" to password).result("Succeeded"))
        // HasProfile is true before deleteUserProfile and false after it. The delete is given the
        // name and password set by the two change jobs above.
        assertEquals("true", answer("getUserStatus").result("HasProfile"))
        assertEquals("true", answer("deleteUserProfile", "name" to "ada", "password" to "pw").result("Deleted"))
        assertEquals("false", answer("getUserStatus").result("HasProfile"))
    }

    @Test
    fun paymentAndCustomerJobs() {
        // A list that is safe to add to from any thread, since the appender may be called off the
        // test thread.
        val logged = java.util.concurrent.CopyOnWriteArrayList<Any?>()
        // Captures every message at TRACE level and above, so the token check below sees all log
        // output.
        Configuration.addAppender(object : Appender {
            override val level = LoggingLevel.TRACE
            override fun trace(msg: Any?) { logged.add(msg) }
            override fun debug(msg: Any?) { logged.add(msg) }
            override fun info(msg: Any?) { logged.add(msg) }
            override fun warn(msg: Any?) { logged.add(msg) }
            override fun error(msg: Any?) { logged.add(msg) }
        })
        start()
        assertEquals("true", answer("requestUserPaymentUpdate", "providerName" to "PayPal").result("Success"))
        // Called twice: before the server confirms the PayPal update it answers Success false, and
        // after confirmPaymentUpdate it answers true.
        val confirm = { answer("requestUserPaymentConfirmUpdate", "providerName" to "PayPal", "userId" to "subject-code-1") }
        assertEquals("false", confirm().result("Success"))
        server.confirmPaymentUpdate("subject-code-1", "PayPal")
        assertEquals("true", confirm().result("Success"))
        val providers = answer("getUserPaymentProvider")
        assertEquals("\"PayPal\"" to "true", providers.result(0, "PaymentProvider", "Name") to providers.result(0, "Active"))
        assertEquals("\"PayPal\"", answer("getPaymentData").result("ProviderName"))
        // trim removes the quotes that result keeps on JSON strings.
        val pairingKey = answer("requestPairingKeys").result(0, "PairingKey").trim('"')
        assertEquals("false", answer("requestPaymentAgreement", "pairingId" to pairingKey).result("UnknownAgreement"))
        // Read as JSON text and inserted unquoted into the favour JSON, so a numeric ID stays a
        // number there.
        val paymethodId = answer("getCustomerPaymentInfos").result("AllCustomerResults", 0, "CustomerResult", "Paymethods", 0, "PaymethodID")
        val favour = """{"CustomerID":"subject-code-1","PaymentMethod":9,"PaymethodID":$paymethodId,"ProviderName":"PayPal","UserID":1}"""
        // The token is read before the log is cleared, so the check covers only the lines written
        // while postCustomerFavourPaymethod runs.
        val token = answer("getLoginStatus").result("tokenResultParameters", "token").trim('"')
        logged.clear()
        assertEquals("true", answer("postCustomerFavourPaymethod", "FavourPaymethodDataAsJson" to favour).result("Success"))
        assertFalse("no log line carries the access token", logged.any { token in it.toString() })
        val marketing = """{"Advertisement":false,"Client":"app","MarketResearch":true,"Newsletter":true,"Organization":"o","SubjectId":"subject-code-1"}"""
        assertEquals("true", answer("confirmMarketing", "MarketingDataAsJson" to marketing).result("Succeeded"))
        val deactivation = """{"Annotation":"bye","Credentials":{"Client":"app","Name":"","Organization":"o","Password":""}}"""
        assertEquals("true", answer("deactivateUserProfile", "DeactivationDataAsJson" to deactivation).result("Deactivated"))
    }

    @Test
    fun bookingOnDemandTrips() {
        start()
        val trip = """{"Key":"bod-1","TripDate":"2030-05-02T07:30:00Z","TripProperty":[{"Key":"Seats","Value":"2"}]}"""
        val added = answer("addBookingOnDemandTrip", "tripAsJson" to trip)
        // Both sides are parsed before comparing. The trip appears when the minimum date is before
        // its TripDate, and a minimum date after it lists nothing.
        assertEquals(added["result"], answer("getBookingOnDemandTrips", "minDateTime" to "2030-05-01").result(0).let(Json::parseToJsonElement))
        assertEquals("[]", answer("getBookingOnDemandTrips", "minDateTime" to "2030-06-01").result())
        // The trip ID is passed as JSON text straight from the add answer.
        assertEquals("true", answer("deleteBookingOnDemandTrip", "tripId" to added.result("ID")).result())
    }

    @Test
    fun callsBeforeInitAndBeforeLogin() {
        // The call still replies with ok, even though nothing is stored.
        assertEquals("parameters before init are dropped", ok, call("setMainRequestParameters", hashMapOf("parameters" to parameters)))
        call("init", hashMapOf("isDebugMode" to false))
        assertEquals("null", answer("getMainRequestParameters").result())
        call("setMainRequestParameters", hashMapOf("parameters" to parameters))
        // With init and parameters but no login, a profile job answers with error code 3.
        assertEquals("3", answer("getUserProfile")["error"]!!.jsonObject["code"].toString())
    }

    @Test
    fun malformedArgumentsAndServerErrors() {
        start()
        // Parameters that are not JSON make the channel reply with code "error" instead of a JSON
        // answer.
        assertEquals("error", call("setMainRequestParameters", hashMapOf("parameters" to "{not json")).code)
        // Each job that takes a JSON argument, given text that is not JSON, must answer with a
        // null result and error code 1. The method name is the assertion message, so a failure
        // shows which job broke the rule.
        for ((method, key) in listOf("addBookingOnDemandTrip" to "tripAsJson", "postCustomerFavourPaymethod" to "FavourPaymethodDataAsJson",
            "deactivateUserProfile" to "DeactivationDataAsJson", "confirmMarketing" to "MarketingDataAsJson",
            "updateUserProfile" to "profileAsJson", "changePassword" to "changePasswordDataAsJson",
            "changeUserName" to "changeUserNameDataAsJson", "changeSecurityQuestion" to "changeSecurityQuestionParameterAsJson")) {
            val unread = answer(method, key to "{not json")
            assertEquals(method, JsonNull to "1", unread["result"] to unread["error"]!!.jsonObject["code"].toString())
        }
        val missing = answer("deleteBookingOnDemandTrip", "tripId" to "42")
        // Deleting an unknown trip ID gives result false and error code 404.
        assertEquals("false" to "404", missing.result() to missing["error"]!!.jsonObject["code"].toString())
    }
}
