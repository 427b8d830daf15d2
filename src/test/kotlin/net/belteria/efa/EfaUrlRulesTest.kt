/*
 * Checks the query strings the request generators build, without any network. Each URL is split
 * back into URL-decoded key and value pairs, with their order and any repeated keys kept. The
 * tests cover the base parameters every request shares, the static EFARequestGenerator.default,
 * dates and times in the EFA's time zone, coordinate formats, and keys repeated for lists or extra
 * parameters. The test that changes the static default restores it in finally, so the change
 * cannot leak into other tests.
 */
package net.belteria.efa

import java.net.URLDecoder
import net.belteria.common.geo.BoundingBox
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.http.generator.AddInfoRequestGenerator
import net.belteria.efa.http.generator.CoordFilter
import net.belteria.efa.http.generator.CoordRequestGenerator
import net.belteria.efa.http.generator.DepartureRequestGenerator
import net.belteria.efa.http.generator.ProductInstanceRequestGenerator
import net.belteria.efa.http.generator.RecalcWayPointsRequestGenerator
import net.belteria.efa.http.generator.StopFinderRequestGenerator
import net.belteria.efa.http.generator.StopZoneRequestGenerator
import net.belteria.efa.http.generator.TicketDetailsRequestGenerator
import net.belteria.efa.http.generator.TripRequestGenerator
import net.belteria.efa.model.EFA
import net.belteria.efa.model.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class EfaUrlRulesTest {

    /**
     * Nothing is fetched, so port 1 only appears as the prefix of the generated URLs.
     */
    private val efa = EFA(baseUrl = "http://127.0.0.1:1/vrr/")

    /** The decoded query of [url], in order, repeats kept. */
    private fun query(url: String): List<Pair<String, String>> = url.substringAfter('?').split('&').map {
        // Splits each pair at its first '=' and decodes both sides, so "name_sf=Essen+Hbf" becomes
        // ("name_sf", "Essen Hbf").
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
    }

    /**
     * Every value sent under name, in query order; an empty list when the key is absent.
     */
    private fun List<Pair<String, String>>.all(name: String) = filter { it.first == name }.map { it.second }

    @Test
    fun everyRequestCarriesTheBaseParametersUnderItsOwnName() {
        // The base parameters come first, then the request's own. Brackets are encoded as %5B and
        // %5D, and the space as "+".
        assertEquals(
            "http://127.0.0.1:1/vrr/XML_STOPFINDER_REQUEST?coordListOutputFormat=STRING&coordOutputFormat=WGS84%5BDD.ddddd%5D" +
                "&locationServerActive=1&stateless=1&outputFormat=RapidJSON&coordOutputFormatTrail=0&version=10.4.18.18" +
                "&name_sf=Essen+Hbf&type_sf=any",
            StopFinderRequestGenerator("Essen Hbf", "any", null).request(efa)
        )
        // The endpoint name is the last path segment before '?'.
        assertEquals(
            listOf("XML_COORD_REQUEST", "XML_DM_REQUEST", "XML_PRODUCTINSTANCE_REQUEST"),
            listOf(CoordRequestGenerator(), DepartureRequestGenerator(), ProductInstanceRequestGenerator())
                .map { it.request(efa).substringBefore('?').substringAfterLast('/') }
        )
    }

    @Test
    fun theSharedDefaultGivesItsSettingsToEveryRequestTypeButNotItsRealtimeFlag() {
        // language is copied from the default into the stop finder, trip and departure requests,
        // but useRealtime is not: the stop finder sends no useRealtime key at all.
        EFARequestGenerator.default = EFARequestGenerator().apply { language = "de"; useRealtime = true }
        try {
            val stopFinder = query(StopFinderRequestGenerator.fromTextSearch("A").request(efa))
            assertEquals(listOf("de"), stopFinder.all("language"))
            assertEquals(emptyList<String>(), stopFinder.all("useRealtime"))
            assertEquals(listOf("de"), query(TripRequestGenerator(listOf(Location(name = "A"))).request(efa)).all("language"))
            assertEquals(listOf("de"), query(DepartureRequestGenerator.fromDefault("A", "stop").request(efa)).all("language"))
        } finally {
            // Puts back a plain generator so later tests see no leftover settings.
            EFARequestGenerator.default = EFARequestGenerator()
        }
    }

    @Test
    fun datesAndTimesGoOutInTheEfasZoneAndCoordinatesAsXYMap() {
        // 2024-03-05 19:30 UTC, already the 6th in Tokyo.
        val at = DateTime(1709667000.0)
        // The first place is the origin, the middle one via1 and the last the destination. A place
        // with an id sends that id and its type; a place with only a name sends the name with type
        // "any".
        val places = listOf(Location(id = "a", type = "stop"), Location(name = "v"), Location(name = "b"))
        // 1709667000 is 19:30 UTC, so UTC gives time 1930 on 20240305, while Tokyo, nine hours
        // ahead, gives 0430 on 20240306.
        val utc = query(TripRequestGenerator(places, at).request(efa.copy(timeZone = "UTC")))
        assertEquals(listOf("1930", "20240305"), utc.all("itdTime") + utc.all("itdDate"))
        assertEquals(listOf("a", "stop", "v", "any", "b", "any"),
            listOf("name_origin", "type_origin", "name_via1", "type_via1", "name_destination", "type_destination").flatMap { utc.all(it) })
        // No departure/arrival choice was given, so that key is left out.
        assertFalse(utc.any { it.first == "itdTripDateTimeDepArr" })
        val tokyo = query(TripRequestGenerator(places, at).request(efa.copy(timeZone = "Asia/Tokyo")))
        assertEquals(listOf("0430", "20240306"), tokyo.all("itdTime") + tokyo.all("itdDate"))
        // Ticket details send the same converted values under the keys time and date.
        val ticket = query(TicketDetailsRequestGenerator("T1", "vrr", at, null, null).request(efa.copy(timeZone = "Asia/Tokyo")))
        assertEquals(listOf("0430", "20240306"), ticket.all("time") + ticket.all("date"))

        // boundingBox=1 switches the box on. The corners go as left:top and right:bottom, and the
        // point as lon:lat, each followed by the coordinate format. The Float radius goes as
        // "500.0", while coordRadius is sent as given.
        val coord = query(CoordRequestGenerator().apply {
            boundingBox = BoundingBox(left = 7.0, top = 51.5, right = 7.2, bottom = 51.3)
            coord = Coordinate(lat = 51.4, lon = 7.1)
            radius = 500f
            coordRadius = "250"
        }.request(efa))
        assertEquals(
            listOf("1", "7.0:51.5:WGS84[DD.ddddd]", "7.2:51.3:WGS84[DD.ddddd]", "7.1:51.4:WGS84[DD.ddddd]", "500.0", "250"),
            listOf("boundingBox", "boundingBoxLU", "boundingBoxRL", "coord", "radius", "coordRadius").flatMap { coord.all(it) }
        )
        val stopFinder = query(StopFinderRequestGenerator.fromCoordinate(Coordinate(lat = 51.4, lon = 7.1)).request(efa))
        // Without a mapName the point goes out as lon:lat:MRCV in name_sf, with type_sf set to
        // "coord".
        assertEquals(listOf("7.1:51.4:MRCV", "coord"), stopFinder.all("name_sf") + stopFinder.all("type_sf"))
    }

    @Test
    fun listsRepeatKeysAndNothingIsDeduplicated() {
        // Each list element gets its own pair under the same key.
        val stopFinder = query(StopFinderRequestGenerator("A", "any", null).apply { w_regPrefAl = listOf("05113", "05911") }.request(efa))
        assertEquals(listOf("05113", "05911"), stopFinder.all("w_regPrefAl"))

        val addInfo = query(AddInfoRequestGenerator().apply { filterInfoType = listOf("stopInfo", "lineInfo") }.request(efa))
        assertEquals(listOf("stopInfo", "lineInfo"), addInfo.all("filterInfoType"))

        val wayPoint = RecalcWayPointsRequestGenerator.WayPoint(
            DateTime(0.0),
            listOf(RecalcWayPointsRequestGenerator.Point(gid = "g1"), RecalcWayPointsRequestGenerator.Point(gid = "g2", accuracy = 5))
        )
        // Both points of way point 1 repeat the key tWP1Gid, and the query ends with
        // targetPerson=ADULT.
        val recalc = query(RecalcWayPointsRequestGenerator.fromDefault(listOf(wayPoint)).request(efa))
        assertEquals(listOf("g1", "g2"), recalc.all("tWP1Gid"))
        assertEquals("targetPerson" to "ADULT", recalc.last())

        val coord = query(CoordRequestGenerator().apply {
            // Filters are numbered from 1. Filter 1 sends type_1 as "STOP:POI", and filter 2 sends
            // cluster_2 and exclMots_2 as "5:7"; a field a filter leaves unset sends no key at
            // all.
            filters = listOf(CoordFilter(type = listOf("STOP", "POI")), CoordFilter(cluster = 30, exclMots = listOf(5, 7)))
        }.request(efa))
        assertEquals(listOf("STOP:POI", "30", "5:7"), coord.all("type_1") + coord.all("cluster_2") + coord.all("exclMots_2"))
        assertFalse(coord.any { it.first == "cluster_1" })

        // additionalParameters are added next to the generated keys and replace none of them.
        // language is therefore sent twice, "de" then "en", and outputFormat also appears twice.
        val stopZone = query(StopZoneRequestGenerator().apply {
            language = "de"
            additionalParameters = mapOf("language" to "en")
        }.request(efa))
        assertEquals(listOf("RapidJSON", "RapidJSON"), stopZone.all("outputFormat"))
        assertEquals(listOf("de", "en"), stopZone.all("language"))
    }
}
