/*
 * Adds tariff area request parameters to a URL builder: superclass parameters first, then each set
 * field among ticket ID, tariff, price level, date and start tariff area, then the output format
 * if non-empty. Fields are mutable and filled by the full constructor, by copying another
 * instance, or afterwards; a companion holds a class-wide default generator.
 */
package net.belteria.ticketing.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class TariffAreaRequestGenerator : EFARequestGenerator {
    var ticketID : String? = null
    var tariff : String? = null
    var dateTime : DateTime? = null
    var priceLevel : String? = null
    var startTariffArea : String? = null

    constructor(generator: EFARequestGenerator? = null) : super(generator) {
        // Fields are copied only from another instance of this class; any other generator or null
        // leaves them all null.
        when (generator) {
            is TariffAreaRequestGenerator -> {
                this.ticketID = generator.ticketID
                this.tariff = generator.tariff
                this.dateTime = generator.dateTime
                this.priceLevel = generator.priceLevel
                this.startTariffArea = generator.startTariffArea
            }
        }
    }
    /**
     * The type argument becomes ticketID; the copy constructor runs first, so these arguments
     * overwrite anything copied.
     */
    constructor(type: String, tariff: String, dateTime: DateTime, priceLevel: String, startTariffArea: String?, generator: EFARequestGenerator?) : this(generator) {
        this.ticketID = type
        this.tariff = tariff
        this.dateTime = dateTime
        this.priceLevel = priceLevel
        this.startTariffArea = startTariffArea
    }

    override val requestName: String = "XML_TARIFFAREA_REQUEST"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        this.ticketID?.let { builder.parameters.append("ticketID", it) }
        this.tariff?.let { builder.parameters.append("tariff", it) }
        this.priceLevel?.let { builder.parameters.append("priceLevel", it) }

        // Only the date is sent, not the time, formatted in the EFA's time zone.
        this.dateTime?.let { builder.parameters.append("date", it.date(efa.timeZone)) }

        this.startTariffArea?.let { builder.parameters.append("startTariffArea", it) }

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
                // Setting null restores the fallback to the general EFA default.
                defaultGenerator = value
            }
    }
}
