/*
 * Builds the parameters of an EFA stop zone request for a location, optionally for a price level
 * and a date. Like the tariff generator, it keeps a class default that falls back to the base
 * default. It copies its fields in init only from another StopZoneRequestGenerator.
 * appendParameters adds each non-null field after the base parameters.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/**
 *
 * EFA StopZone XML Request
 *
 */
class StopZoneRequestGenerator(generator: EFARequestGenerator? = null) : EFARequestGenerator(generator) {
    companion object {
        private var defaultGenerator: EFARequestGenerator? = null
        var default: EFARequestGenerator?
            get() = defaultGenerator ?: EFARequestGenerator.default
            set(value) {
                defaultGenerator = value
            }
    }

    override val requestName: String = "XML_STOPZONE_REQUEST"

    // common parameter stopzone XML

    var name_szi: String? = null // (mandatory) parameter. Coordinate names have the following pattern: <x>:<y>:<mapName>.
    /**
     * Defaults to "any", so type_szi is sent unless it is set to null.
     */
    var type_szi: String? = "any" // (mandatory) parameter: stop, poi, coord, ...
    var dateTime: DateTime? = null
    var priceLevel: String? =  null

    init {
        // copy the stopzone settings when based on another stopzone generator
        if (generator is StopZoneRequestGenerator) {
            name_szi = generator.name_szi
            type_szi = generator.type_szi
            priceLevel = generator.priceLevel
            dateTime = generator.dateTime
        }
    }

    //// constructor stopzone XML ////
    constructor(name_szi: String, type_szi: String, dateTime: DateTime, priceLevel: String, generator: EFARequestGenerator?) : this(generator) {
        // Runs after init, so these arguments replace any values copied from the source generator.
        this.name_szi = name_szi
        this.type_szi = type_szi
        this.dateTime = dateTime
        this.priceLevel = priceLevel
    }

    //// methods stopzone XML ////

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        name_szi?.let { builder.parameters.append("name_szi", it) }
        type_szi?.let { builder.parameters.append("type_szi", it) }
        // Sent under the lowercase key pricelevel, which differs from the property name.
        priceLevel?.let { builder.parameters.append("pricelevel", it) }
        // The date is formatted in the EFA's time zone and sent as itdDate.
        dateTime?.let { builder.parameters.append("itdDate", it.date(efa.timeZone)) }
        // Added only when the base class's outputFormat is non-empty.
        if (outputFormat.isNotEmpty()) builder.parameters.append("outputFormat", outputFormat)
    }
}
