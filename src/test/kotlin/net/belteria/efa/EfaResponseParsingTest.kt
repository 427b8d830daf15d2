/*
 * Feeds hand-written JSON bodies straight to the response parsers, with no server involved. It
 * checks that a missing or unreadable body gives null instead of throwing, and that an EFA error
 * answer decodes with its message and codes. It also checks that loosely typed fields are read
 * into typed values. These are the stop properties, where values come as strings, arrays or
 * numbers, and the fare zones, which mix nested lists and plain values. A Location encoded and
 * decoded again with jsonNonstrict must keep its typed properties.
 */
package net.belteria.efa

import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.http.request.StopFinderRequest
import net.belteria.efa.http.response.AddInfoRequestRequestResponse
import net.belteria.efa.http.response.DepartureRequestResponse
import net.belteria.efa.http.response.RecalcWayPointsRequestResponse
import net.belteria.efa.http.response.StopFinderRequestResponse
import net.belteria.efa.http.response.TripRequestResponse
import net.belteria.efa.model.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EfaResponseParsingTest {

    /**
     * Every parse function fits the type (String?) -> Any?, so one loop can check the null and
     * truncated-body cases for all six.
     */
    private val parsers: List<(String?) -> Any?> = listOf(
        StopFinderRequestResponse::parse, TripRequestResponse::parse, DepartureRequestResponse::parse,
        RecalcWayPointsRequestResponse::parse, AddInfoRequestRequestResponse::parse, StopFinderRequest.Response::parse
    )

    @Test
    fun missingOrMalformedBodiesGiveNull() {
        parsers.forEach { parse ->
            assertNull(parse(null))
            assertNull(parse("{"))
        }
        // journeys given as an object where a list is expected makes the whole parse return null.
        assertNull(TripRequestResponse.parse("""{"journeys":{"legs":[]}}"""))
        // One unreadable timestamp fails the whole AddInfo answer.
        assertNull(AddInfoRequestRequestResponse.parse("""{"timeStamp":"yesterday"}"""))
        // 2024-03-05T10:00:00Z is 1709632800 seconds after the epoch, and the delta of 0.0
        // requires an exact match.
        assertEquals(1709632800.0, AddInfoRequestRequestResponse.parse("""{"timeStamp":"2024-03-05T10:00:00Z"}""")!!.timeStamp!!.secondsSince1970, 0.0)
    }

    @Test
    fun anEfaErrorAnswerDecodesWithItsMessage() {
        // trimMargin strips everything up to and including the leading "|", so the JSON can span
        // lines.
        val body = """{"version":"10.4.18.18","error":{"message":"name_sf missing","versions":{"controller":"10.4"}},
            |"systemMessages":[{"code":-8010,"type":"error"}],"serverInfo":null}""".trimMargin()
        val answer = StopFinderRequestResponse.parse(body)!!
        assertEquals("name_sf missing" to "10.4", answer.error!!.message to answer.error!!.versions!!.controller)
        assertEquals(listOf(-8010), answer.systemMessages.map { it.code })
        // A body with no "locations" key still parses, giving an empty list and not null.
        assertEquals(emptyList<Location>(), answer.locations)
        // The request's own answer keeps no EFA error, and reading one does not fail it.
        assertNull(StopFinderRequest.Response.parse(body)!!.error)
    }

    @Test
    fun stopPropertiesReadWhatTheyWriteAndWhatTheEfaSends() {
        // The type is not a known value, yet the location parses. "1,5" becomes the ints [1, 5],
        // the ":vrr" suffix of the tariff-zone key becomes a map key, the number under
        // coordInfoDetails reads as null, a plain extra string stays in map, and an array of
        // arrays is dropped.
        val body = """{"locations":[{"id":"de:1","type":"a type not listed","properties":{
            |"STOP_MEANS_LIST":"1,5","STOP_TARIFF_ZONES:vrr":["1","2"],"STOP_GLOBAL_ID":"de:1",
            |"downloads":[{"url":"map.pdf"}],"coordInfoDetails":5,"extra":"x","nested":[["y"]]}}]}""".trimMargin()
        val location = StopFinderRequestResponse.parse(body)!!.locations.single()
        val properties = location.properties!!
        assertEquals(listOf(1, 5), properties.stopMeansList)
        assertEquals(mapOf("vrr" to listOf("1", "2")), properties.stopTariffZones)
        assertEquals(listOf("de:1", "map.pdf", "x"), listOf(properties.stopGlobalId, properties.downloads!!.single().url, properties.map["extra"]))
        assertNull(properties.coordInfoDetails)
        assertNull("an extra array holding an array is dropped", properties.map["nested"])

        // Encodes and decodes with the same Json instance, so whatever form the serializer writes
        // the means list and tariff zones in must also be readable back.
        val again = jsonNonstrict.decodeFromString(Location.serializer(), jsonNonstrict.encodeToString(Location.serializer(), location))
        assertEquals(properties.stopMeansList, again.properties!!.stopMeansList)
        assertEquals(properties.stopTariffZones, again.properties!!.stopTariffZones)
    }

    @Test
    fun fareZonesTakeNestedListsAndPlainValuesAndDropObjects() {
        val body = """{"journeys":[{"fare":{"tickets":[{"id":"EZ","priceBrutto":3.1}],
            |"zones":[{"net":"vrr","zones":[["1","2"],"3",{"x":1}]}]}}]}""".trimMargin()
        // ["1","2"] is kept as a list, the plain "3" is wrapped as ["3"], and the object {"x":1}
        // is dropped.
        val fare = TripRequestResponse.parse(body)!!.journeys.single().fare!!
        assertEquals(listOf(listOf("1", "2"), listOf("3")), fare.zones.single().zones)
        assertEquals("EZ", fare.tickets.single().id)
    }
}
