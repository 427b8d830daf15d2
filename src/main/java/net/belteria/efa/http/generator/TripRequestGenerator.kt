/*
 * Builds a trip request from a list of locations. The first entry becomes the origin, the last the
 * destination, and any entries in between become numbered via points, followed by the optional
 * date/time and option fields. Each flag or counter is appended only when it differs from false or
 * 0, so default values add nothing beyond the locations and base parameters. The basic constructor
 * switches on five inherited options and copies option fields from a TripRequestGenerator basis.
 * The other two constructors run it first and then set locations, time and direction, which are
 * never copied from the basis.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.http.ODV
import net.belteria.efa.model.DepartArrival
import net.belteria.efa.model.EFA
import net.belteria.efa.model.TripParameters

class TripRequestGenerator : EFARequestGenerator {

    companion object {

        /**
         * While null, the default getter returns EFARequestGenerator.default.
         */
        private var defaultGenerator: EFARequestGenerator? = null

        var default: EFARequestGenerator
            get() = defaultGenerator ?: EFARequestGenerator.default
            set(value) { defaultGenerator = value }
    }

    override val requestName = "XML_TRIP_REQUEST2"

    /**
     * Must hold at least one entry before appendParameters runs, because first() and last() throw
     * NoSuchElementException on an empty list; a single entry is used as both origin and
     * destination.
     */
    var odvs: List<ODV> = listOf()
    var dateTime: DateTime? = null
    var departArrival = DepartArrival.Depart
    var calcMonoPTTrip = false
    var bikeTakeAlong = false
    var calcMonoTrip = false
    /**
     * Zero means the parameter is omitted, while any other value, negative included, is sent as
     * text.
     */
    var calcNumberOfTrips = 0
    var computeMonomodalTripPedestrian = false
    var computeMonomodalTripTaxi = false
    var noAlt = false
    var onlyITPedestrian = false
    var realDesc = false
    var realOnlyInfo = false
    var speedFactorTaxi = 0
    var useSingleViaMode = false

    constructor(generator: EFARequestGenerator? = null) : super(generator) {
        // These five switches are set after super(generator), so every trip generator has them on,
        // whatever the basis held.
        useRealtime = true
        ptOptionsActive = true
        itOptionsActive = true
        imparedOptionsActive = true
        locationServerActive = true
        // Only option fields are copied here; odvs, dateTime and departArrival stay at their
        // initial values until another constructor sets them.
        if (generator is TripRequestGenerator) {
            calcMonoPTTrip = generator.calcMonoPTTrip
            allInterchangesAsLegs = generator.allInterchangesAsLegs
            bikeTakeAlong = generator.bikeTakeAlong
            calcMonoTrip = generator.calcMonoTrip
            calcNumberOfTrips = generator.calcNumberOfTrips
            computeMonomodalTripPedestrian = generator.computeMonomodalTripPedestrian
            computeMonomodalTripTaxi = generator.computeMonomodalTripTaxi
            noAlt = generator.noAlt
            onlyITPedestrian = generator.onlyITPedestrian
            realDesc = generator.realDesc
            realOnlyInfo = generator.realOnlyInfo
            speedFactorTaxi = generator.speedFactorTaxi
            useSingleViaMode = generator.useSingleViaMode
        }
    }

    /**
     * Generator for trip requests
     *
     * @param odvs list of location inputs, first one is the origin, last one is the destination,
     * if any in between they are used as via location
     * @param dateTime set departure or arrival time, if should start or end late
     * @param departArrival should the selected time be used as departure or arrival time
     * @param generator request generator used a basis for this generator
     */
    constructor(
        odvs: List<ODV>,
        dateTime: DateTime? = null,
        departArrival: DepartArrival = DepartArrival.Depart,
        generator: EFARequestGenerator? = default
    ) : this(generator) {
        // When no generator is passed, the companion default serves as the basis whose options get
        // copied.
        this.odvs = odvs
        this.dateTime = dateTime
        this.departArrival = departArrival
    }

    constructor(
        tripParameters: TripParameters,
        generator: EFARequestGenerator? = default
    ) : this(generator) {
        // Same order as the list constructor: options come from the basis, then locations, time
        // and direction come from tripParameters.
        odvs = tripParameters.odvs
        dateTime = tripParameters.dateTime
        departArrival = tripParameters.departArrival
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        // origin
        builder.parameters.append("name_origin", odvs.first().queryId())
        builder.parameters.append("type_origin", odvs.first().queryType())

        // destination
        builder.parameters.append("name_destination", odvs.last().queryId())
        builder.parameters.append("type_destination", odvs.last().queryType())

        // via
        if (odvs.size > 2) {
            (0..(odvs.size -2 -1)).forEach {
                val odv = odvs[it + 1]
                builder.parameters.append("name_via${ it + 1}", odv.queryId())
                builder.parameters.append("type_via${ it + 1}", odv.queryType())
            }
        }

        // time & date
        dateTime?.let {
            builder.parameters.append("itdTime", it.time(efa.timeZone))
            builder.parameters.append("itdDate", it.date(efa.timeZone))
        }

        if (calcMonoPTTrip)
            builder.parameters.append("calcMonoPTTrip", "1")

        if (bikeTakeAlong)
            builder.parameters.append("bikeTakeAlong", "1")

        if (calcMonoTrip)
            builder.parameters.append("calcMonoTrip", "1")

        if (calcNumberOfTrips != 0)
            builder.parameters.append("calcNumberOfTrips", calcNumberOfTrips.toString())

        if (computeMonomodalTripPedestrian)
            builder.parameters.append("computeMonomodalTripPedestrian", "1")

        if (computeMonomodalTripTaxi)
            builder.parameters.append("computeMonomodalTripTaxi", "1")

        // Only arrival adds a parameter; departure is expressed by leaving itdTripDateTimeDepArr
        // out.
        if (departArrival.isArr())
            builder.parameters.append("itdTripDateTimeDepArr", "arr")

        if (noAlt)
            builder.parameters.append("noAlt", "1")

        if (onlyITPedestrian)
            builder.parameters.append("onlyITPedestrian", "1")

        if (realDesc)
            builder.parameters.append("realDesc", "1")

        if (realOnlyInfo)
            builder.parameters.append("realOnlyInfo", "1")

        // As with calcNumberOfTrips, any non-zero value is sent, including negatives.
        if (speedFactorTaxi != 0)
            builder.parameters.append("speedFactorTaxi", speedFactorTaxi.toString())

        if (useSingleViaMode)
            builder.parameters.append("useSingleViaMode", "1")
    }
}
