/*
 * Stand-in for the EFA server (journey planner and tariff lookups), a plain stand-in:
 * GET <base>/<REQUEST_NAME>?... is answered with RapidJSON-shaped JSON built from the
 * request's own parameters. The name searched for comes back as the location found, the places
 * asked for as the journey's ends, the stop asked for in its departures, and so on. Nothing is
 * planned or priced for real, and nothing is kept between requests.
 */
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The EFA stand-in. Every request name listed in [answer] is served under any base path; another
 * name gives 404, an outputFormat other than RapidJSON or a parameter in the wrong form 400. A
 * missing mandatory parameter gives 200 with an EFA "error" object, as the EFA does.
 */
object EfaServer {

    /** Starts the server on 127.0.0.1 and [port] (0 picks a free one); stop it with `stop(0)`. */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return server
    }

    private class Missing(name: String) : Exception("Parameter $name is missing")

    /** The query's values by name, in order; a name sent twice keeps both. */
    private class Query(raw: String?) {
        val values: Map<String, List<String>> = (raw ?: "").split("&").filter { it.isNotEmpty() }
            .map { it.substringBefore("=").decoded() to it.substringAfter("=", "").decoded() }
            .groupBy({ it.first }, { it.second })

        operator fun get(name: String): String? = values[name]?.firstOrNull()
        fun all(name: String): List<String> = values[name] ?: emptyList()
        fun required(name: String): String = get(name)?.takeIf { it.isNotEmpty() } ?: throw Missing(name)

        private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)
    }

    private fun handle(exchange: HttpExchange) {
        val requestName = exchange.requestURI.path.substringAfterLast('/')
        val query = Query(exchange.requestURI.rawQuery)
        val (status, body) = when {
            exchange.requestMethod != "GET" -> 405 to "GET only"
            // A request without outputFormat gets 400 here, whereas the EFA answers it in XML.
            !query["outputFormat"].equals("RapidJSON", ignoreCase = true) -> 400 to "outputFormat must be RapidJSON"
            else -> try {
                answer(requestName, query)?.let { 200 to it.toString() } ?: (404 to "Unknown request $requestName")
            } catch (e: RuntimeException) {
                // A parameter in the wrong form, e.g. a date that is not yyyyMMdd.
                400 to "Bad request: ${e.message}"
            }
        }
        val bytes = body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", if (status == 200) "application/json" else "text/plain")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The answer to [requestName], null for an unknown name. */
    private fun answer(requestName: String, q: Query): JsonObject? {
        val content = try {
            when (requestName) {
                "XML_STOPFINDER_REQUEST" -> stopFinder(q)
                "XML_TRIP_REQUEST2" -> trip(q)
                "XML_DM_REQUEST" -> departures(q)
                "XML_COORD_REQUEST" -> coord(q)
                "XML_ADDINFO_REQUEST" -> addInfo(q)
                "XML_RECALCWAYPOINTS_REQUEST" -> recalcWayPoints(q)
                "XML_PRODUCTINSTANCE_REQUEST" -> productInstance(q)
                "XML_STOPZONE_REQUEST" -> stopZone(q)
                "XML_TICKETDETAILS_REQUEST" -> buildJsonObject { put("ticket", ticket(q, q["ticketID"])) }
                "XML_TICKETTYPE_REQUEST", "XML_TICKETPRODUCT_REQUEST", "XML_TARIFFAREA_REQUEST" ->
                    buildJsonObject { putJsonArray("tickets") { add(ticket(q, q["ticketID"] ?: q["type"])) } }
                "XML_STOPTARIFF_REQUEST" -> stopTariff(q)
                "XML_TARIFFSCOPE_REQUEST" -> tariffScope(q)
                else -> return null
            }
        } catch (e: Missing) {
            buildJsonObject { putJsonObject("error") { put("message", e.message) } }
        }
        val envelope = buildJsonObject {
            put("version", q["version"] ?: "")
            putJsonObject("serverInfo") {
                put("serverID", "efa-stand-in")
                put("serverTime", iso(LocalDateTime.now().withNano(0)))
            }
        }
        return JsonObject(envelope + content)
    }

    // Journey planner

    private fun stopFinder(q: Query) = buildJsonObject {
        val name = q.required("name_sf")
        val type = q.required("type_sf")
        putJsonArray("locations") {
            add(if (type == "coord") coordLocation(name) else location(name, if (type == "any") "stop" else type) {
                put("isBest", true)
                put("matchQuality", 1000)
            })
        }
    }

    private fun trip(q: Query) = buildJsonObject {
        val places = listOf(q.required("name_origin") to (q["type_origin"] ?: "any")) +
            generateSequence(1) { it + 1 }.map { q["name_via$it"]?.let { name -> name to (q["type_via$it"] ?: "any") } }
                .takeWhile { it != null }.filterNotNull() +
            listOf(q.required("name_destination") to (q["type_destination"] ?: "any"))
        val legMinutes = 10L
        val asked = dateTime(q["itdDate"], q["itdTime"])
        // An arrival time fixes the end of the first journey and the others arrive earlier; a
        // departure time (the default) fixes its start and the others leave later.
        val arrival = q["itdTripDateTimeDepArr"] == "arr"
        val firstStart = if (arrival) asked.minusMinutes(legMinutes * (places.size - 1)) else asked
        putJsonArray("journeys") {
            repeat(q["calcNumberOfTrips"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1) { n ->
                val start = firstStart.plusMinutes(if (arrival) -legMinutes * n else legMinutes * n)
                add(buildJsonObject {
                    put("interchanges", places.size - 2)
                    putJsonArray("legs") {
                        places.zipWithNext().forEachIndexed { i, (from, to) ->
                            val departure = start.plusMinutes(legMinutes * i)
                            add(leg(
                                origin = location(from.first, from.second) { put("departureTimePlanned", iso(departure)) },
                                destination = location(to.first, to.second) { put("arrivalTimePlanned", iso(departure.plusMinutes(legMinutes))) },
                                line = "${i + 1}",
                                towards = places.last().first
                            ))
                        }
                    }
                })
            }
        }
    }

    private fun departures(q: Query) = buildJsonObject {
        val name = q.required("name_dm")
        val realtime = q["useRealtime"] == "1"
        val now = LocalDateTime.now().withSecond(0).withNano(0)
        putJsonArray("locations") { add(location(name, q["type_dm"] ?: "stop")) }
        putJsonArray("stopEvents") {
            repeat(q["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 3) { k ->
                val planned = iso(now.plusMinutes(5L * (k + 1)))
                add(buildJsonObject {
                    put("isRealtimeControlled", realtime)
                    put("location", location(name, "platform"))
                    put("departureTimePlanned", planned)
                    if (realtime) put("departureTimeEstimated", planned)
                    put("transportation", transportation("${k + 1}", null))
                })
            }
        }
    }

    private fun coord(q: Query) = buildJsonObject {
        val at = q.required("coord")
        val (x, y) = at.split(":").let { it[0].toDouble() to it[1].toDouble() }
        // One place per type of each filter (type_1, type_2, ...), "STOP" without filters, all at
        // the point asked for; max limits their number.
        val types = generateSequence(1) { it + 1 }.map { q["type_$it"] }.takeWhile { it != null }
            .flatMap { it!!.split(":") }.toList().ifEmpty { listOf("STOP") }
        putJsonArray("locations") {
            types.take(q["max"]?.toIntOrNull()?.takeIf { it > 0 } ?: types.size).forEach { type ->
                add(location("${type.lowercase()} at $x:$y", type.lowercase()) {
                    putJsonArray("coord") { add(y); add(x) }
                    putJsonObject("properties") {
                        put("distance", 0.0)
                        q["radius"]?.let { put("radius", it) }
                    }
                })
            }
        }
    }

    private fun addInfo(q: Query) = buildJsonObject {
        val from = q["filterValidIntervalStart"]?.let { LocalDate.parse(it, dayMonthYear).atStartOfDay() }
        val to = q["filterValidIntervalEnd"]?.let { LocalDate.parse(it, dayMonthYear).atTime(23, 59) }
        putJsonObject("infos") {
            putJsonArray("current") {
                q.all("filterInfoType").ifEmpty { listOf("stopInfo") }.forEachIndexed { i, type ->
                    add(buildJsonObject {
                        put("id", q["filterInfoID"]?.takeIf { i == 0 } ?: "$type-${i + 1}")
                        put("type", type)
                        q["filterProviderCode"]?.let { put("providerCode", it) }
                        put("title", "$type ${i + 1}")
                        putJsonObject("timestamps") {
                            put("creation", Instant.now().toString())
                            putJsonArray("validity") {
                                add(buildJsonObject {
                                    from?.let { put("from", iso(it)) }
                                    to?.let { put("to", iso(it)) }
                                })
                            }
                        }
                    })
                }
            }
            putJsonArray("historic") {}
        }
        put("timeStamp", Instant.now().toString())
    }

    private fun recalcWayPoints(q: Query) = buildJsonObject {
        val wayPoints = generateSequence(1) { it + 1 }.takeWhile { q["tWP${it}Date"] != null }.map { i ->
            val id = q["tWP${i}Gid"] ?: q["tWP${i}PointGid"] ?: "waypoint $i"
            Triple(id, dateTime(q.required("tWP${i}Date"), q["tWP${i}Time"]), q["tWP${i}TripKey"])
        }.toList()
        if (wayPoints.isEmpty()) throw Missing("tWP1Date")
        putJsonArray("trips") {
            add(buildJsonObject {
                putJsonArray("legs") {
                    (if (wayPoints.size == 1) wayPoints + wayPoints else wayPoints).zipWithNext().forEach { (from, to) ->
                        // A trip key is "<system>:<line>:<direction>"; without one the leg is walked.
                        val key = from.third?.split(":")
                        add(leg(
                            origin = location(from.first, "any") { put("departureTimePlanned", iso(from.second)) },
                            destination = location(to.first, "any") { put("arrivalTimePlanned", iso(to.second)) },
                            line = key?.getOrNull(1),
                            towards = key?.getOrNull(2)
                        ))
                    }
                }
            })
        }
    }

    // Tariff lookups (answers in the shape the ticketing requests read)

    private fun productInstance(q: Query) = buildJsonObject {
        putJsonArray("instances") {
            add(buildJsonObject {
                put("id", q.required("productId"))
                put("priceLevel", q["pricelevel"])
                put("tariffAuthority", q["tariffAuthority"])
            })
        }
    }

    private fun stopZone(q: Query) = buildJsonObject {
        val stop = q.required("name_szi")
        putJsonArray("stops") {
            add(buildJsonObject {
                put("id", stop)
                put("name", stop)
                putJsonArray("zoneInfos") {
                    add(buildJsonObject {
                        putJsonArray("zones") { add(stop) }
                        put("tariffArea", stop)
                        put("pricelevel", q["pricelevel"])
                    })
                }
            })
        }
    }

    private fun ticket(q: Query, id: String?): JsonObject = buildJsonObject {
        put("id", id ?: throw Missing("ticketID"))
        put("name", "$id ${q["tariff"] ?: ""}".trim())
        put("net", q["tariff"])
        // A request naming no price level (as the ticket-details request) gets the relation it asks for as the level.
        put("priceLevel", q["priceLevel"] ?: q["pricelevel"] ?: q["relationID"])
        q["startTariffArea"]?.let { put("nameValidityArea", it) }
        put("validFrom", iso(dateTime(q["date"], q["time"])))
        q["relationID"]?.let { relation -> putJsonArray("relationKeys") { add(buildJsonObject { put("id", relation) }) } }
    }

    private fun stopTariff(q: Query) = buildJsonObject {
        putJsonArray("tariffs") {
            add(buildJsonObject {
                put("stopId", q.required("name_tfs"))
                put("tariff", q["tariff"])
                put("ticketType", q["ticketType"])
                put("date", q["itdDate"])
            })
        }
    }

    private fun tariffScope(q: Query) = buildJsonObject {
        val net = q.required("net")
        putJsonArray("tariffRegions") {
            add(buildJsonObject {
                put("id", q["relationID"] ?: net)
                put("net", net)
                put("date", q["date"])
            })
        }
    }

    // Shapes shared by the answers

    private fun location(name: String, type: String, more: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject {
        put("id", name)
        put("name", name)
        put("type", type)
        more()
    }

    /** A location for "x:y:MAP", with coord [y, x]. */
    private fun coordLocation(name: String): JsonObject {
        val parts = name.split(":")
        return location(name, "coord") {
            putJsonArray("coord") { add(parts[1].toDouble()); add(parts[0].toDouble()) }
        }
    }

    private fun transportation(number: String, towards: String?) = buildJsonObject {
        put("number", number)
        put("name", "Line $number")
        towards?.let { putJsonObject("destination") { put("name", it) } }
    }

    private fun leg(origin: JsonObject, destination: JsonObject, line: String?, towards: String?) = buildJsonObject {
        put("origin", origin)
        put("destination", destination)
        line?.let { put("transportation", transportation(it, towards)) }
    }

    private val dayMonthYear = DateTimeFormatter.ofPattern("dd-MM-yyyy")

    /** ISO 8601 without zone, seconds always written, e.g. "2024-03-05T14:30:00". */
    private fun iso(time: LocalDateTime): String = time.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)

    /** yyyyMMdd and HHmm as the generators send them; today and now for what is absent. */
    private fun dateTime(date: String?, time: String?): LocalDateTime = LocalDateTime.of(
        date?.let { LocalDate.parse(it, DateTimeFormatter.BASIC_ISO_DATE) } ?: LocalDate.now(),
        time?.let { LocalTime.parse(it, DateTimeFormatter.ofPattern("HHmm")) } ?: LocalTime.now().withSecond(0).withNano(0)
    )

}

/** Starts the stand-in on the port given as first argument (default 8080) until the process ends. */
fun main(args: Array<String>) {
    val server = EfaServer.start(args.firstOrNull()?.toInt() ?: 8080)
    println("EFA stand-in on http://127.0.0.1:${server.address.port}/")
}
