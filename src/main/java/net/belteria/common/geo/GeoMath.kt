package net.belteria.common.geo

import kotlin.math.sqrt

/** Euclidean distance between a and b in their own unit (metres for MRCV). */
fun coordinatePlanarDistance(a: Coordinate2d, b: Coordinate2d): Double =
    sqrt(coordinatePlanarDistanceSquared(a, b))

/** Squared Euclidean distance between a and b; cheaper than [coordinatePlanarDistance] to compare. */
fun coordinatePlanarDistanceSquared(a: Coordinate2d, b: Coordinate2d): Double {
    // No square root is taken, so compare the result with a squared limit, e.g. 100.0 for 10 m in
    // MRCV.
    val dx = a.x - b.x
    val dy = a.y - b.y
    return dx * dx + dy * dy
}

/** Great-circle distance in metres between two MRCV points, measured after converting both to WGS84. */
fun coordinateMRCVDistance(a: Coordinate2d, b: Coordinate2d): Double =
    Coordinate.distance(a.toWGS84(), b.toWGS84())

/** Scalar product of a and b taken as vectors. */
fun coordinateDotProduct(a: Coordinate2d, b: Coordinate2d): Double = a.x * b.x + a.y * b.y

/** Planar distance from p to the nearest point of segment a–b; if a equals b, the distance to a. */
fun minDistanceToSegment(p: Coordinate2d, a: Coordinate2d, b: Coordinate2d): Double =
    coordinatePlanarDistance(p, closestPointOnSegment(p, a, b))

/** The point of segment a–b nearest to p in the plane; a if the segment is degenerate. */
private fun closestPointOnSegment(p: Coordinate2d, a: Coordinate2d, b: Coordinate2d): Coordinate2d {
    val ab = b - a
    // A zero value would make t NaN below, so that case answers a instead.
    val lengthSquared = ab.dotProduct()
    if (lengthSquared == 0.0) return a
    // t is where p projects onto the line, as a fraction of a→b, and clamping to 0..1 keeps the
    // result on the segment. With a (0,0), b (10,0) and p (15,3), t is 1.5, clamped to 1, giving
    // (10,0) at 5.83 from p.
    val t = ((p - a) dotProduct ab) / lengthSquared
    return a + ab * t.coerceIn(0.0, 1.0)
}

/**
 * The box spanning all points, with top the smallest and bottom the largest y (north-up in MRCV);
 * [BoundingBox.empty] for an empty list.
 */
fun List<Coordinate2d>.boundingBox(): BoundingBox {
    // No points give a NaN box, which contains nothing.
    if (isEmpty()) return BoundingBox.empty
    return BoundingBox(
        left = minOf { it.x },
        top = minOf { it.y },
        right = maxOf { it.x },
        bottom = maxOf { it.y }
    )
}

/**
 * Planar distance from coord to the polyline through these points (segments between consecutive
 * points, not closed); the distance to the point for a single point, +Infinity for an empty list.
 */
fun List<Coordinate2d>.planarDistance(coord: Coordinate2d): Double =
    minOverSegments(coord) { a, b -> minDistanceToSegment(coord, a, b) }

/**
 * Distance in metres from MRCV coord to the nearest point of the polyline; the nearest point on
 * each segment is found in the plane, then measured with [coordinateMRCVDistance]. Single point and
 * empty list behave as in [planarDistance].
 */
fun List<Coordinate2d>.mrcvDistance(coord: Coordinate2d): Double =
    minOverSegments(coord) { a, b -> coordinateMRCVDistance(coord, closestPointOnSegment(coord, a, b)) }

/**
 * n points give n-1 segments through zipWithNext, and the smallest distance wins. Three points
 * give segments 0–1 and 1–2, never 2–0.
 */
private inline fun List<Coordinate2d>.minOverSegments(
    coord: Coordinate2d,
    segmentDistance: (Coordinate2d, Coordinate2d) -> Double
): Double = when (size) {
    // +Infinity loses every comparison, so an empty list never counts as near.
    0 -> Double.POSITIVE_INFINITY
    // One point is handled as a zero-length segment, which resolves to that point.
    1 -> segmentDistance(this[0], this[0])
    else -> zipWithNext { a, b -> segmentDistance(a, b) }.min()
}
