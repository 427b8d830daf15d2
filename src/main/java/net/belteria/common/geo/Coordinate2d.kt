/*
 * Holds an immutable planar point in meters with component-wise arithmetic, distance helpers that
 * pass it on to shared geometry functions, truncation to one decimal, and toWGS84, which inverts
 * Coordinate.toMRCV. Every operator returns a new instance.
 */
package net.belteria.common.geo

import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp

/** A pair of an x and y coordinate on the earth's surface in meter. */
@Serializable(with = Coordinate2dSerializer::class)
data class Coordinate2d(val x: Double, val y: Double) {

    /**
     * Exact comparison, so a point left with a tiny rounding error by arithmetic does not count as
     * zero.
     */
    fun isZero() = x == 0.0 && y == 0.0

    fun distance(coord: Coordinate2d): Double =
        coordinatePlanarDistance(this, coord)

    fun mrcvDistance(coord: Coordinate2d): Double =
        coordinateMRCVDistance(this, coord)

    fun distanceSquared(coord: Coordinate2d): Double =
        coordinatePlanarDistanceSquared(this, coord)

    fun minimumDistanceToSegment(
        coordA: Coordinate2d,
        coordB: Coordinate2d
    ): Double =
        minDistanceToSegment(this, coordA, coordB)

    operator fun minus(other: Coordinate2d): Coordinate2d = Coordinate2d(x = x - other.x, y = y - other.y)
    operator fun plus(other: Coordinate2d): Coordinate2d = Coordinate2d(x = x + other.x, y = y + other.y)
    /**
     * Multiplies per component, not as a dot product: (2,3)*(4,5) gives (8,15). The dotProduct
     * functions give the scalar.
     */
    operator fun times(other: Coordinate2d): Coordinate2d = Coordinate2d(x = x * other.x, y = y * other.y)
    operator fun div(other: Coordinate2d): Coordinate2d = Coordinate2d(x = x / other.x, y = y / other.y)

    operator fun minus(other: Double): Coordinate2d = Coordinate2d(x = x - other, y = y - other)
    operator fun plus(other: Double): Coordinate2d = Coordinate2d(x = x + other, y = y + other)
    operator fun times(other: Double): Coordinate2d = Coordinate2d(x = x * other, y = y * other)
    operator fun div(other: Double): Coordinate2d = Coordinate2d(x = x / other, y = y / other)

    infix fun dotProduct(other: Coordinate2d): Double = coordinateDotProduct(this, other)
    /**
     * Dot product with itself, which is the squared length of the vector.
     */
    fun dotProduct(): Double = coordinateDotProduct(this, this)

    fun roundedValues(): Coordinate2d {
        // Truncates toward zero to one decimal: 12.39 becomes 12.3 and -12.39 becomes -12.3.
        return Coordinate2d(x = (x * 10.0).toInt() / 10.0, y = (y * 10.0).toInt() / 10.0)
    }

    fun toWGS84(): Coordinate {
        val lon = x / 20037508.34 * 180.0
        // Reverses toMRCV by taking off the 12000000 offset, scaling back to the Mercator value in
        // radians and applying 2·atan(e^v) − π/2.
        val lat = 2 * atan(exp(((12000000 - y) / 20037508.34 * 180.0 * PI) / 180.0)) - PI / 2
        val lat2 = lat * (180.0 / PI)

        return Coordinate(
            lat = lat2,
            lon = lon
        )
    }

    companion object {
        val Zero = Coordinate2d(x = 0.0, y = 0.0)
    }
}
