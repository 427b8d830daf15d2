/*
 * kotlinx serializers that write coordinates as bare two-number arrays and polygons as arrays of
 * those arrays, with no field names. All three share one DoubleArraySerializer. Decoding goes
 * through decodePair, which checks the length, and PolygonSerializer hands each point to
 * Coordinate2dSerializer.
 */
package net.belteria.common.geo

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.DoubleArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Holds no state, so one instance serves every serializer below.
 */
private val pairSerializer = DoubleArraySerializer()

/** Decodes a two-element number array; any other length is a [SerializationException]. */
private fun Decoder.decodePair(what: String): DoubleArray =
    decodeSerializableValue(pairSerializer).also {
        // For example, [1.0, 2.0, 3.0] fails with "Coordinate needs 2 numbers, got 3", and [] with
        // "got 0".
        if (it.size != 2) throw SerializationException("$what needs 2 numbers, got ${it.size}")
    }

/** Wire shape: `[lat, lon]`, a JSON array of two numbers. */
@OptIn(ExperimentalSerializationApi::class)
object CoordinateSerializer : KSerializer<Coordinate> {
    /**
     * Reuses the array's descriptor under its own serial name, so the schema shows a list of
     * doubles named for Coordinate.
     */
    override val descriptor: SerialDescriptor =
        SerialDescriptor("net.belteria.common.geo.Coordinate", pairSerializer.descriptor)

    override fun serialize(encoder: Encoder, value: Coordinate) =
        encoder.encodeSerializableValue(pairSerializer, doubleArrayOf(value.lat, value.lon))

    /**
     * Element 0 is lat and element 1 is lon, the order serialize writes.
     */
    override fun deserialize(decoder: Decoder): Coordinate =
        decoder.decodePair("Coordinate").let { Coordinate(lat = it[0], lon = it[1]) }
}

/** Wire shape: `[x, y]`, a JSON array of two numbers. */
@OptIn(ExperimentalSerializationApi::class)
object Coordinate2dSerializer : KSerializer<Coordinate2d> {
    override val descriptor: SerialDescriptor =
        SerialDescriptor("net.belteria.common.geo.Coordinate2d", pairSerializer.descriptor)

    override fun serialize(encoder: Encoder, value: Coordinate2d) =
        encoder.encodeSerializableValue(pairSerializer, doubleArrayOf(value.x, value.y))

    override fun deserialize(decoder: Decoder): Coordinate2d =
        decoder.decodePair("Coordinate2d").let { Coordinate2d(x = it[0], y = it[1]) }
}

/** Wire shape: `[[x, y], ...]`, the polygon's points in order, each as in [Coordinate2dSerializer]. */
@OptIn(ExperimentalSerializationApi::class)
object PolygonSerializer : KSerializer<Polygon> {
    /**
     * A point of the wrong length makes the whole polygon fail to decode.
     */
    private val listSerializer = ListSerializer(Coordinate2dSerializer)

    override val descriptor: SerialDescriptor =
        SerialDescriptor("net.belteria.common.geo.Polygon", listSerializer.descriptor)

    override fun serialize(encoder: Encoder, value: Polygon) =
        encoder.encodeSerializableValue(listSerializer, value.coords)

    /**
     * The decoded points are passed on as they are; nothing here checks their count or whether the
     * ring is closed.
     */
    override fun deserialize(decoder: Decoder): Polygon =
        Polygon(coords = decoder.decodeSerializableValue(listSerializer))
}
