/*
 * Adds ticket type request parameters to a URL builder: superclass parameters first, then type and
 * tariff if set, then date and time in the EFA's time zone, then the output format if non-empty.
 * Fields can be set by the full constructor, copied from another instance, or assigned later; a
 * companion holds a class-wide default generator.
 */
package net.belteria.ticketing.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class TicketTypeRequestGenerator : EFARequestGenerator {
    var type : String? = null
    var tariff : String? = null
    var dateTime : DateTime? = null

    constructor(generator: EFARequestGenerator? = null) : super(generator) {
        // Only another instance of this class has its fields copied; other generators or null
        // leave them null.
        when (generator) {
            is TicketTypeRequestGenerator -> {
                this.type = generator.type
                this.tariff = generator.tariff
                this.dateTime = generator.dateTime
            }
        }
    }
    /**
     * The copy constructor runs first, so these arguments replace any copied values.
     */
    constructor(type: String, tariff: String, dateTime: DateTime, generator: EFARequestGenerator?) : this(generator) {
        this.type = type
        this.tariff = tariff
        this.dateTime = dateTime
    }

    override val requestName: String = "XML_TICKETTYPE_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        this.type?.let { builder.parameters.append("type", it) }
        this.tariff?.let { builder.parameters.append("tariff", it) }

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
