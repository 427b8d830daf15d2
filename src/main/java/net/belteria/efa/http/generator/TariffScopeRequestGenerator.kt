/*
 * Builds tariff scope request parameters on top of the base generator's parameters. It adds
 * relationID and net when they are set, plus today's date in the EFA's time zone. Values copied
 * from a TariffScopeRequestGenerator basis are replaced by the second constructor.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class TariffScopeRequestGenerator : EFARequestGenerator {

    companion object {

        /**
         * While null, the default getter falls back to EFARequestGenerator.default.
         */
        private var defaultGenerator: EFARequestGenerator? = null

        var default: EFARequestGenerator
            get() = defaultGenerator ?: EFARequestGenerator.default
            set(value) { defaultGenerator = value }
    }

    var relationID: String? = null
    var net: String? = null
    override val requestName = "XML_TARIFFSCOPE_REQUEST"

    constructor(generator: EFARequestGenerator? = null) : super(generator) {
        // Values are copied only from the same class; any other basis leaves relationID and net
        // null.
        if (generator is TariffScopeRequestGenerator) {
            relationID = generator.relationID
            net = generator.net
        }
    }

    constructor(
        relationID: String,
        net: String,
        generator: EFARequestGenerator?
    ) : this(generator) {
        this.relationID = relationID
        this.net = net
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        // A relationID of "0" counts as no value, so no relationID parameter is sent.
        if (this.relationID != null && relationID != "0") {
            builder.parameters.append("relationID", this.relationID!!)
        }

        if (this.net != null) {
            builder.parameters.append("net", this.net!!)
        }

        // The date always comes from a fresh DateTime in efa.timeZone, never from a stored value.
        builder.parameters.append("date", DateTime().date(efa.timeZone))

        if (outputFormat.isNotEmpty()) {
            builder.parameters.append("outputFormat", outputFormat)
        }
    }
}
