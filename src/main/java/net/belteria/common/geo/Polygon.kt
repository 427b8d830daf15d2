package net.belteria.common.geo

import kotlinx.serialization.Serializable

@Serializable(with = PolygonSerializer::class)
data class Polygon(val coords: List<Coordinate2d>) {

    val boundingBox: BoundingBox by lazy { coords.boundingBox() }

    fun contains(coord: Coordinate2d): Boolean = contains(x = coord.x, y = coord.y)

    // even-odd ray casting test
    fun contains(x: Double, y: Double): Boolean {
        // Bounding box check skips the edge loop for far points.
        if (!boundingBox.contains(x = x, y = y)) return false
        var result = false
        // Starting j at the last point closes the ring, so the first and last point need not
        // repeat; an empty coords never gets here, its bounding box is empty.
        var j = coords.last()
        coords.forEach { p ->
            if ((p.y > y) != (j.y > y) && x < (j.x - p.x) * (y - p.y) / (j.y - p.y) + p.x) {
                result = !result
            }
            j = p
        }
        return result
    }

    fun planarDistance(x: Double, y: Double): Double = planarDistance(Coordinate2d(x = x, y = y))
    /**
     * Points inside report 0 instead of the distance to the border.
     */
    fun planarDistance(coord: Coordinate2d): Double = if (contains(coord)) 0.0 else ring.planarDistance(coord)

    fun mrcvDistance(x: Double, y: Double): Double = mrcvDistance(Coordinate2d(x = x, y = y))
    fun mrcvDistance(coord: Coordinate2d): Double = if (contains(coord)) 0.0 else ring.mrcvDistance(coord)

    /** The border with its closing edge from the last point back to the first. */
    private val ring: List<Coordinate2d> get() = coords + coords.take(1)

    companion object
}
