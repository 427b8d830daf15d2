/*
 * Builds ticket details request parameters after the base parameters. Ticket ID, tariff, relation
 * and date/time are each appended only when non-null, and outputFormat is appended only when
 * non-empty. The full constructor runs the copying constructor first, so its arguments replace
 * copied values, and an omitted relationId resets the copied one to null.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class TicketDetailsRequestGenerator : EFARequestGenerator {

    companion object {

        /**
         * While null, the default getter returns EFARequestGenerator.default.
         */
        private var defaultGenerator: EFARequestGenerator? = null

        var default: EFARequestGenerator
            get() = defaultGenerator ?: EFARequestGenerator.default
            set(value) { defaultGenerator = value }
    }

    var ticketID: String? = null
    var tariff: String? = null
    var dateTime: DateTime? = null
    var relationId: String? = null

    override val requestName = "XML_TICKETDETAILS_REQUEST"

    constructor(generator: EFARequestGenerator? = null) : super(generator) {
        if (generator is TicketDetailsRequestGenerator) {
            ticketID = generator.ticketID
            tariff = generator.tariff
            dateTime = generator.dateTime
            relationId = generator.relationId
        }
    }

    constructor(
        ticketID: String,
        tariff: String,
        dateTime: DateTime,
        relationId: String? = null,
        generator: EFARequestGenerator?
    ) : this(generator) {
        // These assignments run after this(generator), so they win over any values taken from a
        // TicketDetailsRequestGenerator basis.
        this.ticketID = ticketID
        this.tariff = tariff
        this.dateTime = dateTime
        this.relationId = relationId
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        this.ticketID?.let {
            builder.parameters.append("ticketID", it)
        }

        this.tariff?.let {
            builder.parameters.append("tariff", it)
        }

        // The key is "relationID", with different capitalization from the property name.
        this.relationId?.let {
            builder.parameters.append("relationID", it)
        }

        // Date and time come from the same DateTime, converted in efa.timeZone, so they are sent
        // together or not at all.
        this.dateTime?.let {
            builder.parameters.append("date", it.date(efa.timeZone))
            builder.parameters.append("time", it.time(efa.timeZone))
        }

        if (outputFormat.isNotEmpty()) {
            builder.parameters.append("outputFormat", outputFormat)
        }

    }
}
