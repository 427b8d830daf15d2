/*
 * Checks the geo types against worked numbers: conversion between WGS84 and MRCV, haversine and
 * segment distances, point-in-polygon, and bounding boxes in both axis orientations. It also
 * checks that coordinates and polygons serialise as plain JSON number arrays.
 */
package net.belteria.common.geo

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoTest {

    private fun c2(x: Double, y: Double) = Coordinate2d(x = x, y = y)

    @Test
    fun wgs84AndMrcvRoundTripAndKnownValues() {
        val munich = Coordinate(lat = 48.137, lon = 11.575)
        val back = munich.toMRCV().toWGS84()
        // Within 1e-9 degrees, toWGS84 undoes toMRCV.
        assertEquals(munich.lat, back.lat, 1e-9)
        assertEquals(munich.lon, back.lon, 1e-9)
        // Web Mercator puts 45°N at y = 5621521.49 m; MRCV flips that around 12000000.
        val mrcv = Coordinate(lat = 45.0, lon = 180.0).toMRCV()
        // Longitude 180° maps to π × 6378137 ≈ 20037508.34 m, half the width of the Mercator
        // world.
        assertEquals(20037508.34, mrcv.x, 1e-6)
        assertEquals(12000000 - 5621521.49, mrcv.y, 0.01)
    }

    @Test
    fun haversineDistanceBerlinParis() {
        val berlin = Coordinate(lat = 52.52, lon = 13.405)
        val paris = Coordinate(lat = 48.8566, lon = 2.3522)
        // The great-circle distance is about 877.5 km, with a 500 m tolerance; a point's distance
        // to itself is exactly zero.
        assertEquals(877_500.0, berlin.distance(paris), 500.0)
        assertEquals(0.0, berlin.distance(berlin), 0.0)
    }

    @Test
    fun lineDistanceUsesNearestSegmentNotVertex() {
        // Base at 60°N, where one MRCV metre is about half a real metre (cos 60°).
        val base = Coordinate(lat = 60.0, lon = 10.0).toMRCV()
        val points = listOf(c2(0.0, 0.0), c2(100.0, 0.0), c2(100.0, 100.0), c2(200.0, 100.0))
        val line = Line(points.map { it + base })
        val p = c2(110.0, 50.0) + base
        // The point (110, 50) is 10 from segment (100,0)–(100,100) but about 51 from either
        // vertex, so 10 proves segments are used.
        assertEquals(10.0, line.distance(p), 1e-6)
        // 10 * cos(60°) * 6371000 / 6378137: haversine radius over Mercator radius.
        assertEquals(4.9944, line.mrcvDistance(p), 0.001)
        // A single point gives plain Euclidean distance: 3-4-5.
        assertEquals(5.0, listOf(c2(3.0, 4.0)).planarDistance(Coordinate2d.Zero), 1e-9)
    }

    @Test
    fun concavePolygonContainsAndDistance() {
        // A U shape: the notch between x = 10 and x = 20 above y = 10 is outside.
        val u = Polygon(
            listOf(
                c2(0.0, 0.0), c2(30.0, 0.0), c2(30.0, 30.0), c2(20.0, 30.0),
                c2(20.0, 10.0), c2(10.0, 10.0), c2(10.0, 30.0), c2(0.0, 30.0)
            )
        )
        assertTrue(u.contains(x = 5.0, y = 20.0))
        assertTrue(u.contains(x = 15.0, y = 5.0))
        // This point lies in the notch, so the test fails if a fill ignores concavity.
        assertFalse(u.contains(x = 15.0, y = 20.0))
        assertFalse(u.contains(x = 40.0, y = 5.0))
        // Inside points get 0, not their distance to the boundary.
        assertEquals(0.0, u.planarDistance(x = 5.0, y = 20.0), 0.0)
        // The notch point is 5 from both walls (x = 10 and x = 20) and 10 from the floor, so the
        // answer is 5.
        assertEquals(5.0, u.planarDistance(x = 15.0, y = 20.0), 1e-9)
        // Nearest to the closing edge from (0, 30) back to (0, 0).
        assertEquals(4.0, u.planarDistance(x = -4.0, y = 15.0), 1e-9)
    }

    @Test
    fun boundingBoxIgnoresOrientationAndEmptyContainsNothing() {
        // MRCV: y grows southward, so top < bottom.
        val mrcv = BoundingBox(left = 0.0, top = 0.0, right = 10.0, bottom = 20.0)
        assertTrue(mrcv.contains(x = 5.0, y = 10.0))
        assertFalse(mrcv.contains(x = 5.0, y = 25.0))
        // WGS84: latitude grows northward, so top > bottom; edges are inclusive.
        val wgs = BoundingBox(left = 10.0, top = 50.0, right = 11.0, bottom = 48.0)
        assertTrue(wgs.contains(x = 10.5, y = 49.0))
        // A point exactly on the corner counts as inside.
        assertTrue(wgs.contains(x = 11.0, y = 48.0))
        assertFalse(wgs.contains(x = 10.5, y = 47.9))

        assertTrue(BoundingBox.empty.isEmpty)
        // The empty box contains nothing, not even the origin.
        assertFalse(BoundingBox.empty.contains(x = 0.0, y = 0.0))
        assertTrue(emptyList<Coordinate2d>().boundingBox().isEmpty)
        val point = listOf(Coordinate2d.Zero).boundingBox()
        // A box around a single point has zero size but is not empty.
        assertFalse(point.isEmpty)
        assertTrue(point.contains(x = 0.0, y = 0.0))
    }

    @Test
    fun jsonRoundTripUsesArrays() {
        val coordinate = Coordinate(lat = 48.1, lon = 11.5)
        // Latitude comes first, then longitude.
        assertEquals("[48.1,11.5]", Json.encodeToString(coordinate))
        assertEquals(coordinate, Json.decodeFromString<Coordinate>("[48.1,11.5]"))

        val c2d = c2(1.5, -2.0)
        assertEquals("[1.5,-2.0]", Json.encodeToString(c2d))
        assertEquals(c2d, Json.decodeFromString<Coordinate2d>(Json.encodeToString(c2d)))

        val polygon = Polygon(listOf(c2(0.0, 0.0), c2(1.0, 0.0), c2(0.0, 1.0)))
        val json = Json.encodeToString(polygon)
        assertEquals("[[0.0,0.0],[1.0,0.0],[0.0,1.0]]", json)
        assertEquals(polygon, Json.decodeFromString<Polygon>(json))

        // A one-element array throws SerializationException instead of filling in a default
        // longitude.
        assertThrows(SerializationException::class.java) { Json.decodeFromString<Coordinate>("[48.1]") }
    }
}
