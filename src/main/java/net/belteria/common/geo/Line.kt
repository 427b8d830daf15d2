/*
 * Wraps an open polyline, builds its bounding box once on first use, and measures a point's planar
 * or MRCV distance to the polyline.
 */
package net.belteria.common.geo

data class Line(val coords: List<Coordinate2d>) {

    val boundingBox: BoundingBox by lazy { coords.boundingBox() }

    fun distance(x: Double, y: Double): Double = distance(Coordinate2d(x = x, y = y))
    fun distance(coord: Coordinate2d): Double = coords.planarDistance(coord)

    fun mrcvDistance(x: Double, y: Double): Double = mrcvDistance(Coordinate2d(x = x, y = y))
    fun mrcvDistance(coord: Coordinate2d): Double = coords.mrcvDistance(coord)
}
