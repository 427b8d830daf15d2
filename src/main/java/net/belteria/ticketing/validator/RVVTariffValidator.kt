package net.belteria.ticketing.validator

/**
 * The rules of RVV products (blueprint "Tariff": "RVV"): those of [TariffValidator], so the
 * options follow the blueprint's keys and the EFA lookups follow the options.
 */
class RVVTariffValidator : TariffValidator() {
    /**
     * Must equal the blueprint's "Tariff" value for RVV products.
     */
    override val tariffKey: String
        get() = "RVV"
}
