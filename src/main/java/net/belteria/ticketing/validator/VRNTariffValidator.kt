package net.belteria.ticketing.validator

/**
 * The rules of VRN products (blueprint "Tariff": "VRN"): those of [TariffValidator], so the
 * options follow the blueprint's keys and the EFA lookups follow the options.
 */
class VRNTariffValidator : TariffValidator() {
    /**
     * Must equal the blueprint's "Tariff" value for VRN products.
     */
    override val tariffKey: String
        get() = "VRN"
}
