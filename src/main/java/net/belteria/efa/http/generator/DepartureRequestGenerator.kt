/*
 * Builds the parameters of an XML_DM_REQUEST, a departure query for one stop or place given as a
 * name and a type. Callers supply these directly, through an ODV's queryId and queryType, or
 * through a coordinate that fromCoordinate turns into an x:y:mapName name of type coord. The init
 * block sets defaults and then copies the departure settings of a DepartureRequestGenerator passed
 * as generator. The secondary constructor bodies run last, so an explicit name and type take
 * precedence. appendParameters adds the base parameters before its own.
 */
package net.belteria.efa.http.generator

import net.belteria.common.geo.Coordinate
import net.belteria.common.http.URLBuilder
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.http.ODV
import net.belteria.efa.model.EFA

class DepartureRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {

    constructor(name: String, type: String, generator: EFARequestGenerator?) : this(generator) {
        this.name = name
        this.type = type
    }

    /**
     * Delegates through the name/type constructor, so the ODV is read only for its two query
     * values and is not kept.
     */
    constructor(odv: ODV, generator: EFARequestGenerator?) : this(
        odv.queryId(),
        odv.queryType(),
        generator
    )

    var name: String? = null
    var type: String? = null

    override val requestName = "XML_DM_REQUEST"

    var mergeDep: Boolean = false
    var useAllStops: Boolean = false
    /**
     * With these defaults a fresh instance sends mode=direct, maxTimeLoop=1, depType=stopEvents
     * and includeCompleteStopSeq=1 unless they are cleared, zeroed or set to false.
     */
    var mode: String = "direct"
    var maxTimeLoop: Int = 1
    var canChangeMOT: Boolean = false
    var depType: String = "stopEvents"
    var depSearchType: String = ""
    var includeCompleteStopSeq: Boolean = true
    var limit: Int = 0

    /**
     * mergeDep and useAllStops start true here, yet a DepartureRequestGenerator passed as [generator]
     * overwrites them with its own values.
     */
    init {
        this.mergeDep = true
        this.useAllStops = true
        this.useRealtime = true
        this.locationServerActive = true
        if (generator != null && generator is DepartureRequestGenerator) {
            this.name = generator.name
            this.type = generator.type
            this.mergeDep = generator.mergeDep
            this.useAllStops = generator.useAllStops
            this.mode = generator.mode
            this.maxTimeLoop = generator.maxTimeLoop
            this.canChangeMOT = generator.canChangeMOT
            this.depType = generator.depType
            this.depSearchType = generator.depSearchType
            this.includeCompleteStopSeq = generator.includeCompleteStopSeq
            this.limit = generator.limit
        }
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        // A null or empty name or type writes nothing, and the request then goes out without
        // name_dm or type_dm.
        this.name?.let { if (it.isNotEmpty()) builder.parameters.append("name_dm", it) }
        this.type?.let { if (it.isNotEmpty()) builder.parameters.append("type_dm", it) }

        if (this.depSearchType.isNotEmpty()) {
            builder.parameters.append("depSearchType", this.depSearchType)
        }

        if (this.depType.isNotEmpty()) {
            builder.parameters.append("depType", this.depType)
        }

        if (this.canChangeMOT) {
            builder.parameters.append("canChangeMot", "1")
        }

        if (this.includeCompleteStopSeq) {
            builder.parameters.append("includeCompleteStopSeq", "1")
        }

        // limit and maxTimeLoop are skipped only at 0, so negative values are still sent, unlike
        // the positive-only checks in CoordRequestGenerator.
        if (this.limit != 0) {
            builder.parameters.append("limit", this.limit.toString())
        }

        if (this.maxTimeLoop != 0) {
            builder.parameters.append("maxTimeLoop", this.maxTimeLoop.toString())
        }

        if (this.mergeDep) {
            builder.parameters.append("mergeDep", "1")
        }

        if (this.useAllStops) {
            builder.parameters.append("useAllStops", "1")
        }

        if (this.mode.isNotEmpty()) {
            builder.parameters.append("mode", this.mode)
        }
    }

    companion object {
        private var defaultGenerator: EFARequestGenerator? = null

        fun getDefault(): EFARequestGenerator {
            return this.defaultGenerator ?: EFARequestGenerator.default
        }

        fun setDefault(generator: EFARequestGenerator?) {
            this.defaultGenerator = generator
        }

        /**
         * The generator argument defaults to the companion's current default, which is read at
         * each call, so a later setDefault affects later calls.
         */
        fun fromDefault(
            odv: ODV,
            generator: EFARequestGenerator? = this.getDefault()
        ): DepartureRequestGenerator {
            return DepartureRequestGenerator(odv.queryId(), odv.queryType(), generator)
        }

        fun fromDefault(
            name: String,
            type: String,
            generator: EFARequestGenerator? = this.getDefault()
        ): DepartureRequestGenerator {
            return DepartureRequestGenerator(name, type, generator)
        }

        fun fromCoordinate(
            coord: Coordinate,
            mapName: String = "MRCV"
        ): DepartureRequestGenerator {
            // For x=1.0, y=2.0 and the default map name, this yields the name "1.0:2.0:MRCV" with
            // type "coord"; the stored default generator is always used here.
            val name = "${coord.x}:${coord.y}:$mapName"
            return DepartureRequestGenerator(name, "coord", this.getDefault())
        }
    }
}
