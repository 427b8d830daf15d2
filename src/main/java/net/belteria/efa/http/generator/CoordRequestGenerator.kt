/*
 * Turns a set of coordinate-search options into query parameters for an XML_COORD_REQUEST on a
 * URLBuilder. The settings are plain mutable properties, and the constructor can seed them from
 * another generator. appendParameters first lets the base class write its shared parameters, then
 * adds one entry for each option that is set. Unset options (false, zero, an empty string, an
 * empty list, a null coordinate or an empty bounding box) write nothing, so a fresh instance adds
 * only what the base class and its flags produce. The companion keeps a replaceable default
 * generator that falls back to EFARequestGenerator.default.
 */
package net.belteria.efa.http.generator

import net.belteria.common.geo.BoundingBox
import net.belteria.common.geo.Coordinate
import net.belteria.common.http.URLBuilder
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/**
 * Builds the parameters of an XML_COORD_REQUEST; passing another CoordRequestGenerator as [generator] copies
 * all of its coordinate settings as well.
 */
class CoordRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {

    override val requestName = "XML_COORD_REQUEST"

    /**
     * Each property below is read only by appendParameters, so a change takes effect on the next
     * call; booleans are sent as "1" when true and left out when false.
     */
    var inclFilter: Boolean = false
    var filters: List<CoordFilter> = listOf()
    var boundingBox = BoundingBox.empty
    var coordRadius: String = ""
    var parkingSearchMethod: String = ""
    var parkingType: String = ""
    var vehSM: String = ""
    var vehPId: List<String> = listOf()
    var vehOpArId: List<String> = listOf()
    var coord: Coordinate? = null
    var radius: Float = 0.0f
    var max: Int = 0
    var parkObjInfoRealtime: Boolean = false
    var parkObjInfo: Boolean = false
    var parkingMinDistance: Int = 0
    var parkingMaxDistance: Int = 0
    var vehSpec: Boolean = false
    var vehAvail: Boolean = false
    var vehAtStation: Boolean = false
    var vehSR: Boolean = false

    /**
     * Runs after the base constructor, so the location server flag set here overrides whatever [generator]
     * carried.
     */
    init {
        this.locationServerActive = true
        // Lists are copied by reference, so the copy and the generator share the same filter and vehicle id
        // list objects.
        if (generator != null && generator is CoordRequestGenerator) {
            this.inclFilter = generator.inclFilter
            this.filters = generator.filters
            this.boundingBox = generator.boundingBox
            this.coord = generator.coord
            this.radius = generator.radius
            this.coordRadius = generator.coordRadius
            this.max = generator.max
            this.parkObjInfoRealtime = generator.parkObjInfoRealtime
            this.parkObjInfo = generator.parkObjInfo
            this.parkingMinDistance = generator.parkingMinDistance
            this.parkingMaxDistance = generator.parkingMaxDistance
            this.parkingSearchMethod = generator.parkingSearchMethod
            this.parkingType = generator.parkingType
            this.vehSpec = generator.vehSpec
            this.vehAvail = generator.vehAvail
            this.vehAtStation = generator.vehAtStation
            this.vehSM = generator.vehSM
            this.vehSR = generator.vehSR
            this.vehPId = generator.vehPId
            this.vehOpArId = generator.vehOpArId
        }
    }

    /**
     * Calls the base implementation first, then appends the coordinate options in the fixed order
     * below, each guarded so that an unset value contributes no parameter.
     */
    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        if (this.inclFilter) {
            builder.parameters.append("inclFilter", "1")
        }
        // Filter parameters are numbered starting at 1
        this.filters.forEachIndexed { index, coordFilter ->
            coordFilter.fillParameters(index + 1, builder.parameters)
        }

        // The box is sent as two corners: left/top as boundingBoxLU and right/bottom as
        // boundingBoxRL, each in the x:y:mapName form built by coordString.
        if (!this.boundingBox.isEmpty) {
            builder.parameters.append("boundingBox", "1")
            builder.parameters.append(
                "boundingBoxLU",
                this.coordString(this.boundingBox.left, this.boundingBox.top)
            )
            builder.parameters.append(
                "boundingBoxRL",
                this.coordString(this.boundingBox.right, this.boundingBox.bottom)
            )
        }

        this.coord?.let {
            builder.parameters.append("coord", this.coordString(it.x, it.y))
        }

        // Zero and negative values of max, radius and the parking distances all count as unset;
        // radius goes out through Float.toString, so 2.5f is sent as "2.5".
        if (this.max > 0) {
            builder.parameters.append("max", this.max.toString())
        }

        if (this.radius > 0) {
            builder.parameters.append("radius", this.radius.toString())
        }

        if (this.coordRadius.isNotEmpty()) {
            builder.parameters.append("coordRadius", this.coordRadius)
        }

        if (this.parkObjInfo) {
            builder.parameters.append("parkObjInfo", "1")
        }

        if (this.parkObjInfoRealtime) {
            builder.parameters.append("parkObjInfoRealtime", "1")
        }

        if (this.parkingMaxDistance > 0) {
            builder.parameters.append("parkingMaxDistance", this.parkingMaxDistance.toString())
        }

        if (this.parkingMinDistance > 0) {
            builder.parameters.append("parkingMinDistance", this.parkingMinDistance.toString())
        }

        if (this.parkingSearchMethod.isNotEmpty()) {
            builder.parameters.append("parkingSearchMethod", this.parkingSearchMethod)
        }
        if (this.parkingType.isNotEmpty()) {
            builder.parameters.append("parkingType", this.parkingType)
        }

        if (this.vehAtStation) {
            builder.parameters.append("vehAtStation", "1")
        }

        if (this.vehAvail) {
            builder.parameters.append("vehAvail", "1")
        }

        if (this.vehSM.isNotEmpty()) {
            builder.parameters.append("vehSM", this.vehSM)
        }

        if (this.vehSR) {
            builder.parameters.append("vehSR", "1")
        }

        if (this.vehSpec) {
            builder.parameters.append("vehSpec", "1")
        }

        // Ids are numbered from 1 in list order, and an empty list writes nothing.
        this.vehPId.forEachIndexed { index, s ->
            builder.parameters.append("vePId${index + 1}", s)
        }

        this.vehOpArId.forEachIndexed { index, s ->
            builder.parameters.append("vehOpArId${index + 1}", s)
        }
    }

    /**
     * Formats a point as x:y:mapName using Double.toString, so x=8.5, y=49.0 becomes "8.5:49.0:"
     * followed by the mapName held by the base class.
     */
    private fun coordString(x: Double, y: Double): String {
        return "$x:$y:${this.mapName}"
    }

    companion object {

        /**
         * Shared by all callers in the process; null means getDefault returns
         * EFARequestGenerator.default, so setDefault(null) restores that fallback.
         */
        private var defaultGenerator: EFARequestGenerator? = null

        fun getDefault(): EFARequestGenerator {
            return this.defaultGenerator ?: EFARequestGenerator.default
        }
        fun setDefault(generator: EFARequestGenerator?){
            this.defaultGenerator = generator
        }
    }
}
