/*
 * Holds a latitude and longitude in degrees. It checks their range, truncates them to five
 * decimals and projects them to a planar Coordinate2d with toMRCV, which Coordinate2d.toWGS84
 * reverses; it also measures great-circle distance in meters.
 */
package net.belteria.common.geo

import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan

/** A pair of a latitude and longitude on the earth's surface in degree. */
@Serializable(with = CoordinateSerializer::class)
data class Coordinate(val lat: Double, val lon: Double) {

    fun isValid(): Boolean = lon in -180.0..180.0 && lat in -90.0..90.0

    /**
     * Truncates toward zero rather than rounding: 52.1234567 becomes 52.12345 and -1.2345678
     * becomes -1.23456.
     */
    fun roundedValues(): Coordinate {
        val d = 10.0.pow(5)
        return Coordinate(lat = (lat * d).toInt() / d, lon = (lon * d).toInt() / d)
    }

    fun toMRCV(): Coordinate2d {
        val x = lon * 20037508.34
        // Subtracts the Mercator northing from 12000000, so y grows as latitude falls;
        // Coordinate2d.toWGS84 takes the offset back off.
        val y = 12000000 - ln(tan((90 + lat) * PI / 360)) / (PI / 180.0) * 20037508.34 / 180.0

        return Coordinate2d(
            x = x / 180.0,
            y = y
        )
    }

    fun distance(other: Coordinate): Double = distance(this, other)

    val x: Double
        get() = lon
    val y: Double
        get() = lat

    companion object {
        /** @return distance in meter */
        fun distance(a: Coordinate, b: Coordinate): Double {
            // earth radius in km
            val r = 6371
            val lat1Rad = a.lat * (PI / 180.0)
            val lat2Rad = b.lat * (PI / 180.0)
            val deltaLon = (b.lon - a.lon) * (PI / 180)
            val havers = (1 - cos(lat2Rad - lat1Rad)) / 2 + cos(lat1Rad) * cos(lat2Rad) * (1 - cos(deltaLon)) / 2
            // Haversine central angle in radians: one degree of latitude along a meridian gives
            // 0.017453, and times 6371 km times 1000 that is about 111195 m.
            val calc = 2 * asin(sqrt(havers))
            return calc * r * 1000
        }
    }
}
