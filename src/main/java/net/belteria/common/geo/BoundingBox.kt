package net.belteria.common.geo

import kotlin.math.max
import kotlin.math.min

/**
 * An axis-aligned box given by its edges. Which of top and bottom is numerically larger depends
 * on the coordinate system (MRCV y grows southward, WGS84 latitude northward); [contains] accepts
 * either order, and so does left/right.
 */
data class BoundingBox(val left: Double, val top: Double, val right: Double, val bottom: Double) {

    /**
     * True only for a box with a NaN edge, such as [empty]; a zero-size box around one point is
     * not empty.
     */
    val isEmpty: Boolean
        get() = left.isNaN() || top.isNaN() || right.isNaN() || bottom.isNaN()

    /** Whether (x, y) lies inside or on the border of the box; always false for an empty box. */
    fun contains(x: Double, y: Double): Boolean {
        // A single NaN edge is enough to make the box empty.
        if (isEmpty) return false
        // min/max accept either edge order, so left 5 and right 2 give 2..5. Points on the border
        // count as inside.
        return x in min(left, right)..max(left, right) && y in min(top, bottom)..max(top, bottom)
    }

    /**
     * NaN edges rather than zeros, so no point, (0, 0) included, can fall inside.
     */
    companion object {
        /** The box that contains no point; [isEmpty] is true for it. */
        val empty = BoundingBox(
            left = Double.NaN,
            top = Double.NaN,
            right = Double.NaN,
            bottom = Double.NaN
        )
    }
}
