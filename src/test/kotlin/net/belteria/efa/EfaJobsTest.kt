/*
 * Runs each journey-planner request type end to end. A generator builds a URL against an EFA whose
 * base URL points at a local EfaServer, the test fetches that URL over HTTP, and the matching
 * response class parses the body. A fresh server is started before each test and stopped after it.
 * efa has to be created after the server starts because its base URL embeds the server's port.
 */
package net.belteria.efa

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import net.belteria.common.geo.Coordinate
import net.belteria.common.http.HTTPRequest
import net.belteria.common.http.httpRequestAsync
import net.belteria.common.util.DateTime
import net.belteria.efa.http.generator.AddInfoRequestGenerator
import net.belteria.efa.http.generator.CoordFilter
import net.belteria.efa.http.generator.CoordRequestGenerator
import net.belteria.efa.http.generator.DepartureRequestGenerator
import net.belteria.efa.http.generator.RecalcWayPointsRequestGenerator
import net.belteria.efa.http.generator.RecalcWayPointsRequestGenerator.Point
import net.belteria.efa.http.generator.RecalcWayPointsRequestGenerator.Vehicle
import net.belteria.efa.http.generator.RecalcWayPointsRequestGenerator.WayPoint
import net.belteria.efa.http.generator.StopFinderRequestGenerator
import net.belteria.efa.http.generator.TripRequestGenerator
import net.belteria.efa.http.request.StopFinderRequest
import net.belteria.efa.http.response.AddInfoRequestRequestResponse
import net.belteria.efa.http.response.DepartureRequestResponse
import net.belteria.efa.http.response.RecalcWayPointsRequestResponse
import net.belteria.efa.http.response.StopFinderRequestResponse
import net.belteria.efa.http.response.TripRequestResponse
import net.belteria.efa.model.DepartArrival
import net.belteria.efa.model.EFA
import net.belteria.efa.model.Location
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.EfaServer

/**
 * Each journey-planner job, from the generator's URL to the parsed answer, against the EFA stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class EfaJobsTest {

    private lateinit var server: HttpServer
    private lateinit var efa: EFA

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port; the port actually bound is read back from
        // server.address.
        server = EfaServer.start(0)
        efa = EFA(baseUrl = "http://127.0.0.1:${server.address.port}/vrr/")
    }

    @After
    fun stopServer() {
        // A delay of 0 closes the server without waiting for open exchanges to finish.
        server.stop(0)
    }

    /**
     * Fetches url synchronously and decodes the body as text; body!! fails the test when the
     * answer has no body.
     */
    private fun get(url: String): String = runBlocking { httpRequestAsync(HTTPRequest(url)).body!!.decodeToString() }

    @Test
    fun stopFinderFindsANameAndACoordinate() = runBlocking {
        // This path goes through the request class, whose result carries an error() and the parsed
        // data. The coordinate search below parses the raw body directly instead.
        val byName = StopFinderRequest().run(data = StopFinderRequestGenerator.fromTextSearch("Hauptbahnhof", searchStop = true).request(efa))
        assertEquals(null, byName.error())
        val found = byName.data!!.locations.single()
        // isBest is turned into a string so all three values fit in one list compared at once.
        assertEquals(listOf("Hauptbahnhof", "stop", "true"), listOf(found.name, found.type, found.isBest.toString()))

        // mapName names the coordinate system sent with the point.
        val url = StopFinderRequestGenerator.fromCoordinate(Coordinate(lat = 51.4, lon = 7.1), mapName = "WGS84[DD.ddddd]").request(efa)
        val place = StopFinderRequestResponse.parse(get(url))!!.locations.single()
        // The coordinate comes back as a list in lat, lon order.
        assertEquals("coord" to listOf(51.4, 7.1), place.type to place.coord)
    }

    @Test
    fun tripRequestJoinsTheTwoPlacesAtTheArrivalTime() {
        val origin = Location(id = "de:05113:9289", name = "Essen Hbf", type = "stop")
        val destination = Location(name = "Bochum Hbf")
        // Arrive makes 14:30 the arrival time, which the last leg's planned arrival carries back
        // as "2024-03-05T14:30:00". The origin is given by id and type, the destination by name
        // only.
        val url = TripRequestGenerator(listOf(origin, destination), DateTime(2024, 3, 5, 14, 30), DepartArrival.Arrive).request(efa)

        val journey = TripRequestResponse.parse(get(url))!!.journeys.single()
        assertEquals("de:05113:9289" to "stop", journey.legs.first().origin!!.id to journey.legs.first().origin!!.type)
        assertEquals("Bochum Hbf", journey.legs.last().destination!!.name)
        assertEquals("2024-03-05T14:30:00", journey.legs.last().destination!!.arrivalTimePlanned)
    }

    @Test
    fun departureMonitorListsTheStopsEvents() {
        val stop = Location(id = "de:05113:9289", name = "Essen Hbf", type = "stop")
        // limit = 2 caps the stop events, and exactly two are expected back.
        val url = DepartureRequestGenerator.fromDefault(stop).apply { limit = 2 }.request(efa)

        val answer = DepartureRequestResponse.parse(get(url))!!
        assertEquals("de:05113:9289", answer.locations.single().id)
        assertEquals(2, answer.stopEvents.size)
        answer.stopEvents.forEach {
            assertEquals("de:05113:9289", it.location!!.id)
            // Realtime is on for every departure request, so estimates come back.
            assertEquals(it.departureTimePlanned, it.departureTimeEstimated)
        }
    }

    @Test
    fun coordRequestFindsThePlacesOfTheFilterTypesAroundThePoint() {
        // inclFilter turns on the filters, which ask for the STOP and POI_POINT types within a
        // radius of 500 around the point, with at most 5 results.
        val url = CoordRequestGenerator().apply {
            coord = Coordinate(lat = 51.4, lon = 7.1)
            inclFilter = true
            filters = listOf(CoordFilter(type = listOf("STOP", "POI_POINT")))
            radius = 500f
            max = 5
        }.request(efa)

        // No response class exists for the coord request; its answer has the stop finder's shape.
        val places = StopFinderRequestResponse.parse(get(url))!!.locations
        // The types come back in lower case, one place per filter type, in the order of the
        // filter.
        assertEquals(listOf("stop", "poi_point"), places.map { it.type })
        assertEquals(listOf(51.4, 7.1), places.first().coord)
        // The Float radius 500f goes out as "500.0" and returns among the place's free-form
        // properties.
        assertEquals("500.0", places.first().properties!!.map["radius"])
    }

    @Test
    fun addInfoGivesTheMessagesWithTheirDates() {
        // The interval runs from 12:00 on the 5th to 12:00 on the 8th. The validity asserted below
        // covers whole days, from 00:00 on the first date to 23:59 on the last.
        val url = AddInfoRequestGenerator().apply {
            filterInfoType = listOf("stopInfo", "lineInfo")
            filterValidIntervalStart = DateTime(2024, 3, 5, 12, 0)
            filterValidIntervalEnd = DateTime(2024, 3, 8, 12, 0)
        }.request(efa)

        val answer = AddInfoRequestRequestResponse.parse(get(url))!!
        assertEquals(listOf("stopInfo", "lineInfo"), answer.infos.current.map { it.type })
        // timestamps!! and single() fail the test unless the first message has exactly one
        // validity window.
        val validity = answer.infos.current.first().timestamps!!.validity.single()
        assertEquals("2024-03-05T00:00:00" to "2024-03-08T23:59:00", validity.from to validity.to)
        assertNotNull(answer.timeStamp)
    }

    @Test
    fun recalcWayPointsGivesTheTripThroughTheWayPoints() {
        // Two way points twelve minutes apart. Only the first has an accuracy and a vehicle; the
        // second is just a gid.
        val url = RecalcWayPointsRequestGenerator.fromDefault(listOf(
            WayPoint(DateTime(2024, 3, 5, 8, 0), listOf(Point(accuracy = 10, gid = "g1")), listOf(Vehicle("sys", "L7", "North"))),
            WayPoint(DateTime(2024, 3, 5, 8, 12), listOf(Point(gid = "g2")))
        )).request(efa)

        // The single leg runs from the first way point to the second, carrying their gids as ids
        // and their times as planned departure and arrival.
        val leg = RecalcWayPointsRequestResponse.parse(get(url))!!.trips.single().legs.single()
        assertEquals("g1" to "2024-03-05T08:00:00", leg.origin!!.id to leg.origin!!.departureTimePlanned)
        assertEquals("g2" to "2024-03-05T08:12:00", leg.destination!!.id to leg.destination!!.arrivalTimePlanned)
        // The vehicle's second and third arguments come back as the transportation's number and
        // its destination name.
        assertEquals("L7" to "North", leg.transportation!!.number to leg.transportation!!.destination!!.name)
    }
}
