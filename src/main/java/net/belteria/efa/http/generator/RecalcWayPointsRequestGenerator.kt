/*
 * Builds the query parameters for an EFA waypoint recalculation request. Each waypoint, in list
 * order, adds a date, a time, point identifiers and vehicle trip keys under its own numbered
 * prefix, and one target-person value follows. Parameters from the parent generator are appended
 * first. A companion-level default can override the inherited default generator.
 */
package net.belteria.efa.http.generator

import kotlin.collections.emptyList

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class RecalcWayPointsRequestGenerator(generator: EFARequestGenerator? = null) : EFARequestGenerator(generator) {

    companion object {
        /**
         * Reading this returns the override if one is set, and otherwise
         * EFARequestGenerator.default.
         */
        var default: EFARequestGenerator?
            get() = defaultGenerator ?: EFARequestGenerator.default
            set(newGenerator) {
                defaultGenerator = newGenerator
            }

        private var defaultGenerator: EFARequestGenerator? = null

        fun fromDefault(wayPoints: List<WayPoint>, generator: EFARequestGenerator? = default) = RecalcWayPointsRequestGenerator(wayPoints, generator)

    }

    constructor(wayPoints: List<WayPoint>, generator: EFARequestGenerator?) : this(generator) {
        this.wayPoints = wayPoints
    }

    override val requestName = "XML_RECALCWAYPOINTS_REQUEST"
    var wayPoints: List<WayPoint> = emptyList()
    var targetPerson: String = "ADULT"

    data class Vehicle(val systemName: String, val lineName: String, val direction: String)
    data class Point(val accuracy: Int? = null, val pointGid: String? = null, val gid: String? = null)

    data class WayPoint(val dateTime: DateTime, val points: List<Point>, val vehicles: List<Vehicle> = emptyList())

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        /**
         * Numbering starts at 1, so the second waypoint gets the prefix "tWP2" and reads index 1.
         */
        for (i in wayPoints.indices.map { it + 1 }) {
            val prefix = "tWP$i"
            val wp = wayPoints[i - 1]

            builder.parameters.append("${prefix}Date", wp.dateTime.date(efa.timeZone))
            builder.parameters.append("${prefix}Time", wp.dateTime.time(efa.timeZone))

            // When a waypoint has several points, the same parameter names are appended again in
            // order. Null fields are skipped.
            for (point in wp.points) {
                if (point.accuracy != null)
                    builder.parameters.append("${prefix}Accuracy", point.accuracy.toString())
                if (point.pointGid != null)
                    builder.parameters.append("${prefix}PointGid", point.pointGid)
                if (point.gid != null)
                    builder.parameters.append("${prefix}Gid", point.gid)
            }

            for (vehicle in wp.vehicles) {
                builder.parameters.append("${prefix}Source", "VEHICLE")
                // For example, system "S", line "1" and direction "R" give the trip key "S:1:R".
                builder.parameters.append("${prefix}TripKey", "${vehicle.systemName}:${vehicle.lineName}:${vehicle.direction}")
            }
        }
        /**
         * This is appended once after the loop, even when the waypoint list is empty.
         */
        builder.parameters.append("targetPerson", targetPerson)
    }
}
