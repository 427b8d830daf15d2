/*
 * Adds ticket product request parameters to a URL builder: superclass parameters first, then
 * ticket ID and tariff if set, then every entry of the relation ID map as its own parameter, then
 * date and time, then the output format if non-empty. Its copy constructor takes values from a
 * ticket type generator, and a companion holds a class-wide default generator.
 */
package net.belteria.ticketing.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class TicketProductRequestGenerator : EFARequestGenerator {
    var ticketID : String? = null
    var tariff : String? = null
    var dateTime : DateTime? = null
    var relationIdParameters : Map<String, String>? = null

    constructor(generator: EFARequestGenerator? = null) : super(generator) {
        // Only a TicketTypeRequestGenerator source is copied, with its type becoming ticketID;
        // relationIdParameters is not copied here.
        when (generator) {
            is TicketTypeRequestGenerator -> {
                this.ticketID = generator.type
                this.tariff = generator.tariff
                this.dateTime = generator.dateTime
            }
        }
    }
    constructor(type: String, tariff: String, dateTime: DateTime, generator: EFARequestGenerator?, relationIdParameters: Map<String, String>?) : this(generator) {
        this.ticketID = type
        this.tariff = tariff
        this.dateTime = dateTime
        this.relationIdParameters = relationIdParameters
    }

    override val requestName: String = "XML_TICKETPRODUCT_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        this.ticketID?.let { builder.parameters.append("ticketID", it) }
        this.tariff?.let { builder.parameters.append("tariff", it) }

        // Each map entry's key is used as the parameter name, in the map's iteration order; a null
        // map adds nothing.
        if(relationIdParameters != null) {
            for(parameter in relationIdParameters!!) {
                builder.parameters.append(parameter.key, parameter.value)
            }
        }

        // Date and time are both formatted in the EFA's time zone.
        this.dateTime?.let {
            builder.parameters.append("date", it.date(efa.timeZone))
            builder.parameters.append("time", it.time(efa.timeZone))
        }

        if (outputFormat.isNotEmpty()) {
            builder.parameters.append("outputFormat", outputFormat)
        }
    }

    companion object {
        private var defaultGenerator : EFARequestGenerator? = null
        // Falls back to the general EFA default when no specific one is set
        var default :EFARequestGenerator?
            get() = defaultGenerator ?:EFARequestGenerator.default
            set(value) {
                defaultGenerator = value
            }
    }
}
