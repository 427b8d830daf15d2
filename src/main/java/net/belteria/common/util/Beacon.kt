/*
 * Value type that identifies a beacon by uuid, major and minor, and carries distance as extra data
 * defaulting to -1.0.
 */
package net.belteria.common.util

data class Beacon(val uuid: String, val major: Int, val minor: Int,  val distance: Double = -1.0) {

    // Identity is uuid, major and minor only; distance is ignored.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        other as Beacon
        if (uuid != other.uuid) return false
        if (major != other.major) return false
        return minor == other.minor
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        // Hashes only the fields that equals compares, so beacons that differ only in distance
        // share a hash and collapse to one set entry.
        result = 31 * result + major
        result = 31 * result + minor
        return result
    }
}
