package net.belteria.ticketing.data

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/**
 * Every property has a default, so kotlinx.serialization treats each field as optional when
 * decoding, and JSON that leaves some out still decodes.
 */
@Serializable
data class DefaultProductDataForm (
    override val priceLevel: String = "",
    override val relationKeys: List<RelationKey> = emptyList(),
    override val price: Double = -1.0,
    override val efaId: String = "",
    override val tariff: String = "",
    override val validFrom: String = "",
    override val originStop: TicketStop? = null,
    override val destinationStop: TicketStop? = null,
    override val areaNumber: String = "",
    override val useQuota: Int = 1,
    override val passengerCount: Int = 1,
    override val eavCode: String = "",
    override val productNumber: String = "",
    override val zones: List<String> = emptyList(),
    override val originZone: String? = "",
    override val targetZone: String? = "",
    override val ticketName: String? = "",
    override val areaRestriction: String? = null,
) : ProductDataForm() {

    override fun toJson(): String {
        // Uses the generated serializer with the shared Json instance, so that instance's settings
        // decide the output.
        return jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Catches Throwable, so malformed or mistyped JSON, and even errors, return null rather
         * than propagate; callers must null-check and get no cause.
         */
        fun fromJson(str: String): DefaultProductDataForm? = try {
            jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), str)
        } catch (e: Throwable) {
            null
        }
    }
}
