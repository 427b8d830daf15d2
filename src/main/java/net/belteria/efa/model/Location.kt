package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.efa.http.ODV

/**
 * A place as the EFA returns it: a stop, platform, address, POI, coordinate and so on. Every field
 * has a default, so a location missing any key still decodes. [type] stays a string, so a type
 * value that [Type] does not list does not fail the decode. [coord] is [y, x], i.e. [lat, lon] for
 * WGS84 output.
 *
 * As an [ODV] a location is queried by its id (its name when it has none) and its type ("any" when
 * it has none), so a location found can be the origin of a trip or the stop of a departure monitor.
 */
@Serializable
data class Location(
    val id: String? = null,
    val isGlobalId: Boolean = false,
    val name: String? = null,
    val disassembledName: String? = null,
    val type: String? = null,
    val coord: List<Double>? = null,
    val niveau: Int? = null,
    val matchQuality: Int = -1,
    val isBest: Boolean = false,
    val productClasses: List<Int> = emptyList(),
    val parent: Location? = null,
    val assignedStops: List<Location> = emptyList(),
    @Serializable(with = Properties.Companion::class)
    val properties: Properties? = null,
    val infos: List<Info> = emptyList(),
    val departureTimePlanned: String? = null,
    val departureTimeEstimated: String? = null,
    val arrivalTimePlanned: String? = null,
    val arrivalTimeEstimated: String? = null
) : ODV {

    /**
     * The location types of the EFA, with the value sent for them (e.g. as type_sf).
     */
    enum class Type(val efaValue: String) {
        /**
         * Only efaValue is sent, as queryType shows; the constant names are never sent. [type]
         * stays a plain string, so decoding does not depend on this list.
         */
        ANY("any"),
        STOP("stop"),
        POI("poi"),
        COORD("coord"),
        ADDRESS("address"),
        STREET("street"),
        LOCALITY("locality"),
        SUBURB("suburb"),
        PLATFORM("platform"),
        POSTCODE("postcode"),
        SINGLEHOUSE("singlehouse"),
        CROSSING("crossing"),
        GIS("gis"),
        PARKING("parking"),
        SHARING("sharing"),
        UNKNOWN("unknown")
    }

    /**
     * Without an id the name is sent instead, so a location with only a name can still be queried.
     * With neither, the id sent is empty.
     */
    override fun queryId(): String = id ?: name ?: ""

    /**
     * A location without a type is still sent with one, "any", never without.
     */
    override fun queryType(): String = type ?: Type.ANY.efaValue
}
