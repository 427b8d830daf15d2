package net.belteria.ticketing.data

/**
 * What the app knows of a ticket offered in a trip result (or of a product to buy directly),
 * matched by a validator to a product of the list and turned into a product to buy.
 *
 * @property efaId "<product efaId>-<child>"; the part before the first "-" names the product
 * @property validFrom ISO 8601 start of the ticket
 * @property zones the zones the trip runs through, the origin zone first
 * @property areaRestriction must match the product's area restriction where it has one
 */
abstract class ProductDataForm {
    /**
     * These are non-null, so an implementation must supply each even when the trip result lacks
     * it.
     */
    abstract val priceLevel: String
    abstract val relationKeys: List<RelationKey>
    abstract val price: Double
    /**
     * For "A12-B3-C" the product part is "A12"; everything after the first "-" is the child.
     */
    abstract val efaId: String
    abstract val tariff: String
    abstract val validFrom: String
    abstract val originStop: TicketStop?
    abstract val destinationStop: TicketStop?
    abstract val areaNumber: String
    /**
     * No range is enforced here for either count.
     */
    abstract val useQuota: Int
    abstract val passengerCount: Int
    abstract val eavCode: String
    abstract val productNumber: String
    abstract val zones: List<String>
    abstract val originZone: String?
    abstract val targetZone: String?
    abstract val ticketName: String?
    abstract val areaRestriction: String?

    abstract fun toJson(): String
}
