/*
 * Builds the query parameters for an EFA stop finder request, which turns a name, a text search or
 * a coordinate into matching locations. Instances come from the companion factories or the
 * constructors, and may be seeded from another generator whose stop finder settings are copied in
 * init. Callers then adjust the fields, and appendParameters writes them after the base
 * parameters. Unset fields are left out of the query: -1 for the numeric fields, an empty string
 * for the text filters and an empty list for the repeated prefixes.
 */
package net.belteria.efa.http.generator

import net.belteria.common.geo.Coordinate
import net.belteria.common.http.URLBuilder
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.http.ODV
import net.belteria.efa.model.EFA
import net.belteria.efa.model.Location

/**
 *
 * EFA StopFinder XML Request
 *
 */
class StopFinderRequestGenerator(generator: EFARequestGenerator? = null) : EFARequestGenerator(generator) {
    companion object {
        /**
         * Class-specific default; null means the base class default is used.
         */
        private var defaultGenerator: EFARequestGenerator? = null
        /**
         * Reading returns the class default if set, else EFARequestGenerator.default; assigning
         * null restores that fallback.
         */
        var default: EFARequestGenerator?
            get() = defaultGenerator ?: EFARequestGenerator.default
            set(value) {
                defaultGenerator = value
            }

        /**
         * The default argument is read on each call, so a later change to default affects later
         * calls only.
         */
        fun fromDefault(name: String, type: String, generator: EFARequestGenerator? = default): StopFinderRequestGenerator {
            return StopFinderRequestGenerator(name, type, generator)
        }

        /**
         * Name and type come straight from the ODV's queryId and queryType.
         */
        fun fromDefault(odv: ODV, generator: EFARequestGenerator? = default): StopFinderRequestGenerator {
            return StopFinderRequestGenerator(odv.queryId(), odv.queryType(), generator)
        }

        fun fromTextSearch(name: String, searchStop: Boolean = false, generator: EFARequestGenerator? = default): StopFinderRequestGenerator {
            // searchStop chooses between the STOP and the ANY type value of Location.Type.
            return StopFinderRequestGenerator(name, if(searchStop) Location.Type.STOP.efaValue else Location.Type.ANY.efaValue, generator)
        }

        fun fromCoordinate(coord: Coordinate, mapName: String = "MRCV", generator: EFARequestGenerator? = default): StopFinderRequestGenerator {
            // The name follows the <x>:<y>:<mapName> pattern; with x and y printing as 3 and 4 and
            // the default map name, it is 3:4:MRCV.
            return StopFinderRequestGenerator("${coord.x}:${coord.y}:$mapName", Location.Type.COORD.efaValue, generator)
        }
    }

    override val requestName: String = "XML_STOPFINDER_REQUEST"

    // common parameter stopfinder XML

    var name: String? = null // (mandatory) parameter. Coordinate names have the following pattern: <x>:<y>:<mapName>.
    var type: String? = null // (mandatory) parameter: any, stop, poi, coord, ...

    /**
     * -1 means unset; any value from 0 up is sent, including 0.
     */
    var anyMaxSizeHitList: Int = -1  // max number of result
    var maxSizeHitlist: Int = -1  // max number of result
    var anyObjFilter: Int = -1

    var reducedAnyWithoutAddressObjFilter: String = ""
    var reducedAnyPostcodeObjFilter: String = ""
    var reducedAnyTooManyObjFilter: String = ""
    var w_regPrefAl: List<String> = emptyList() // Allowed prefixes of regions
    var w_regPrefAm: List<String> = emptyList() // Weighted prefixes of regions
    var w_objPrefAm: List<String> = emptyList() // Weighted prefixes of objects
    var r_relInf: List<String> = emptyList() // Information about relatives
    var w_relInf: List<String> = emptyList() // Information about relatives

    var useHouseNumberList: Boolean = false // Activates the HouseNumberList assembly
    var anyResSort: String = "" // Desired sorting of the response list POST_1 PostalCodes, street, house numbers, place
    // 2) PLACE_POST_STR_HNR e.g. place, post code, street, house number

    init {
        // Set for every instance, whether or not a source generator is given.
        locationServerActive = true
        // copy the stopfinder settings when based on another stopfinder generator
        if (generator is StopFinderRequestGenerator) {
            name = generator.name
            type = generator.type
            anyMaxSizeHitList = generator.anyMaxSizeHitList
            maxSizeHitlist = generator.maxSizeHitlist
            anyObjFilter = generator.anyObjFilter
            reducedAnyWithoutAddressObjFilter = generator.reducedAnyWithoutAddressObjFilter
            reducedAnyPostcodeObjFilter = generator.reducedAnyPostcodeObjFilter
            reducedAnyTooManyObjFilter = generator.reducedAnyTooManyObjFilter
            // The lists are assigned by reference, so both generators hold the same list objects.
            w_regPrefAl = generator.w_regPrefAl
            w_regPrefAm = generator.w_regPrefAm
            w_objPrefAm = generator.w_objPrefAm
            r_relInf = generator.r_relInf
            w_relInf = generator.w_relInf
            useHouseNumberList = generator.useHouseNumberList
            anyResSort = generator.anyResSort
        }
    }

    //// constructor stopfinder XML ////
    constructor(name: String, type: String, generator: EFARequestGenerator?) : this(generator) {
        // Runs after init, so these values replace any name and type copied from the source
        // generator.
        this.name = name
        this.type = type
    }

    //// methods stopfinder XML ////

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        // The base parameters are written first, then the stop finder ones.
        super.appendParameters(efa, builder)

        // A null name or type is omitted rather than sent empty.
        name?.let { builder.parameters.append("name_sf", it) }
        type?.let { builder.parameters.append("type_sf", it) }
        if (anyMaxSizeHitList >= 0) builder.parameters.append("anyMaxSizeHitList", anyMaxSizeHitList.toString())
        if (maxSizeHitlist >= 0) builder.parameters.append("maxSizeHitlist", maxSizeHitlist.toString())
        if (anyObjFilter >= 0) builder.parameters.append("anyObjFilter", anyObjFilter.toString())
        if (reducedAnyWithoutAddressObjFilter.isNotEmpty()) builder.parameters.append("reducedAnyWithoutAddressObjFilter", reducedAnyWithoutAddressObjFilter)
        if (reducedAnyPostcodeObjFilter.isNotEmpty()) builder.parameters.append("reducedAnyPostcodeObjFilter", reducedAnyPostcodeObjFilter)
        if (reducedAnyTooManyObjFilter.isNotEmpty()) builder.parameters.append("reducedAnyTooManyObjFilter", reducedAnyTooManyObjFilter)

        // Each element becomes a separate parameter with the same key, in list order, and an empty
        // list adds nothing. For example, w_regPrefAl of ["a", "b"] appends w_regPrefAl=a and then
        // w_regPrefAl=b.
        w_regPrefAl.forEach { builder.parameters.append("w_regPrefAl", it) }
        w_regPrefAm.forEach { builder.parameters.append("w_regPrefAm", it) }
        w_objPrefAm.forEach { builder.parameters.append("w_objPrefAm", it) }
        r_relInf.forEach { builder.parameters.append("r_relInf", it) }
        w_relInf.forEach { builder.parameters.append("w_relInf", it) }

        // The parameter is sent as 1 only when the flag is true; false sends nothing rather than
        // 0.
        if(useHouseNumberList) builder.parameters.append("useHouseNumberList", "1")
        if(anyResSort.isNotEmpty()) builder.parameters.append("anyResSort", anyResSort)

    }
}
