/*
 * Builds the parameters of an XML_PRODUCTINSTANCE_REQUEST from a price level, a product id and a
 * tariff authority, after the base class has added its own. The values come from a copied
 * ProductInstanceRequestGenerator or from the secondary constructor, whose body runs after init
 * and so takes precedence.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class ProductInstanceRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {

    constructor(
        priceLevel: String,
        productId: String,
        tariffAuthority: String,
        generator: EFARequestGenerator?
    ) : this(generator) {
        this.priceLevel = priceLevel
        this.productId = productId
        this.tariffAuthority = tariffAuthority
    }

    var priceLevel: String? = null
    var productId: String? = null
    var tariffAuthority: String? = null

    override val requestName = "XML_PRODUCTINSTANCE_REQUEST"

    init {
        // Only another ProductInstanceRequestGenerator passed as the generator supplies these three values;
        // the secondary constructor then overwrites them.
        if (generator != null && generator is ProductInstanceRequestGenerator) {
            this.priceLevel = generator.priceLevel
            this.productId = generator.productId
            this.tariffAuthority = generator.tariffAuthority
        }
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)

        // Null values are skipped, but empty strings are still sent; outputFormat comes from the
        // base class and is added only when it is non-empty.
        this.priceLevel?.let { builder.parameters.append("pricelevel", it) }
        this.productId?.let { builder.parameters.append("productId", it) }
        this.tariffAuthority?.let { builder.parameters.append("tariffAuthority", it) }

        if (this.outputFormat.isNotEmpty()) {
            builder.parameters.append("outputFormat", this.outputFormat)
        }
    }

    companion object {
        /**
         * Shared by all callers; null, the initial value, makes getDefault fall back to
         * EFARequestGenerator.default.
         */
        private var defaultGenerator: EFARequestGenerator? = null

        fun getDefault(): EFARequestGenerator {
            return this.defaultGenerator ?: EFARequestGenerator.default
        }

        fun setDefault(generator: EFARequestGenerator?) {
            this.defaultGenerator = generator
        }
    }
}
