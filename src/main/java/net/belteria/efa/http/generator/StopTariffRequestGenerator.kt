/*
 * Builds the parameters of an EFA stop tariff request for a location, with an optional tariff
 * zone, ticket type and date. A class default falls back to the base default. Settings are copied
 * in init only from another StopTariffRequestGenerator. appendParameters adds each non-null field
 * after the base parameters.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/**
 *
 * EFA StopTariff XML Request
 *
 */
class StopTariffRequestGenerator(generator: EFARequestGenerator? = null) : EFARequestGenerator(generator) {
    companion object {
        private var defaultGenerator: EFARequestGenerator? = null
        var default: EFARequestGenerator?
            get() = defaultGenerator ?: EFARequestGenerator.default
            set(value) {
                defaultGenerator = value
            }
    }

    override val requestName: String = "XML_STOPTARIFF_REQUEST"

    // common parameter stoptariff XML

    var name_tfs: String? = null // (mandatory) parameter. Coordinate names have the following pattern: <x>:<y>:<mapName>.
    /**
     * Defaults to "any", so type_tfs is sent unless it is set to null.
     */
    var type_tfs: String? = "any" // (mandatory) parameter: stop, poi, coord, ...
    var dateTime: DateTime? = null
    var tariff: String? = null // tariff zone
    var ticketType: String? = null // ticket type

    init {
        // copy the stoptariff settings when based on another stoptariff generator
        if (generator is StopTariffRequestGenerator) {
            name_tfs = generator.name_tfs
            type_tfs = generator.type_tfs
            tariff = generator.tariff
            ticketType = generator.ticketType
            dateTime = generator.dateTime
        }
    }

    //// constructor stoptariff XML ////
    constructor(name_tfs: String, type_tfs: String, dateTime: DateTime, tariff: String, ticketType: String, generator: EFARequestGenerator?) : this(generator) {
        // Runs after init, so all five arguments replace values copied from the source generator.
        this.name_tfs = name_tfs
        this.type_tfs = type_tfs
        this.dateTime = dateTime
        this.tariff = tariff
        this.ticketType = ticketType
    }

    //// methods stoptariff XML ////

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        name_tfs?.let { builder.parameters.append("name_tfs", it) }
        type_tfs?.let { builder.parameters.append("type_tfs", it) }
        tariff?.let { builder.parameters.append("tariff", it) }
        ticketType?.let { builder.parameters.append("ticketType", it) }
        // The date is formatted in the EFA's time zone and sent as itdDate.
        dateTime?.let { builder.parameters.append("itdDate", it.date(efa.timeZone)) }
        // outputFormat belongs to the base class and is added here only when it is non-empty.
        if (outputFormat.isNotEmpty()) builder.parameters.append("outputFormat", outputFormat)
    }
}
