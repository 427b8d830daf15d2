/*
 * Checks how URLBuilder joins a base URL with its parameters, and how a ResponseError becomes the
 * caller's errors.
 */
package net.belteria.common.http

import net.belteria.common.http.base.ResponseError
import org.junit.Assert.assertEquals
import org.junit.Test

class UrlRulesTest {

    @Test
    fun parametersKeepOrderAndRepeatsAndEscapeOnlyWhenAsked() {
        val builder = URLBuilder("https://efa.example/XML_TRIP_REQUEST2")
        builder.parameters.append("name_origin", "Haupt bahnhof&Süd")
        builder.parameters.append("inclMOT_1", "1")
        builder.parameters.append("inclMOT_1", "1")
        // In the escaped form the space becomes "+", "&" becomes "%26" and "ü" becomes its two
        // UTF-8 bytes "%C3%BC". The repeated inclMOT_1 pair is kept twice, in insertion order.
        assertEquals(
            "https://efa.example/XML_TRIP_REQUEST2?name_origin=Haupt+bahnhof%26S%C3%BCd&inclMOT_1=1&inclMOT_1=1",
            builder.buildString()
        )
        assertEquals("name_origin=Haupt bahnhof&Süd&inclMOT_1=1&inclMOT_1=1", builder.parameters.toString(escapeAsURL = false))
        val withQuery = URLBuilder("https://x/y?a=1").apply { parameters.append("b", "2") }
        // A base that already has a query gets "&" before the new pairs. A base with no parameters
        // gets no "?" at all.
        assertEquals("https://x/y?a=1&b=2", withQuery.buildString())
        assertEquals("https://x/y", URLBuilder("https://x/y").buildString())
    }

    @Test
    fun serverMessageIdsAreKeptAsSent() {
        val error = ResponseError(subject = "Voucher", message = "unknown", messageID = 31337)
        assertEquals(31337, error.toCommonError().code)
        // messageID becomes the error code unchanged, and the message reads "subject: message".
        assertEquals("Voucher: unknown", error.toRequestError().message)
    }
}
