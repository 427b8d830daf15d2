/*
 * Finds product options by key and turns a product into a personalization ticket. The option
 * search tries configurable options, then the selected child's required and optional options, then
 * the product's own required and optional options, and returns the first match or null. The ticket
 * conversion prefers the main ticket detail's values and falls back to the product's own tariff,
 * name and efaId.
 */
package net.belteria.ticketing.extension

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.data.personalization.PersonalizationTicket

/**
 * The key is compared without case, and a null subType accepts any subtype; otherwise the subtype
 * must also match without case.
 */
private fun ProductOption<*>.matchesKey(key: String, subType: String?): Boolean {
    return this.optionKey.equals(key, ignoreCase = true) &&
            (subType == null || this.optionSubType.equals(subType, ignoreCase = true))
}

/**
 * The search order decides precedence, so a configurable option with the same key hides any custom
 * option.
 */
internal fun Product.searchForProductOption(
    optionKey: String,
    subType: String? = null
): ProductOption<*>? {
    // configurable options
    configurableOptions.find { it.matchesKey(optionKey, subType) }?.let { return it }

    // selected child product required options
    selectedChild?.customRequiredOptions?.find { it.matchesKey(optionKey, subType) }
        ?.let { return it }

    // selected child product optional options
    selectedChild?.customOptionalOptions?.find { it.matchesKey(optionKey, subType) }
        ?.let { return it }

    // product required options
    customRequiredOptions.find { it.matchesKey(optionKey, subType) }?.let { return it }

    // product optional options
    return customOptionalOptions.find { it.matchesKey(optionKey, subType) }
}

/**
 * A usage of 0 blanks the level, area and zone fields and leaves both validity dates null.
 */
internal fun Product.toPersonalizationTicket(userId: Long, usage: Int): PersonalizationTicket {
    val ticketNetString = mainTicketDetail?.net ?: tariff
    val ticketTypeString = mainTicketDetail?.name ?: name
    // takeIf runs on the nullable priceLevel itself, so usage 0 and a missing detail both give an
    // empty string.
    val ticketLevelString = mainTicketDetail?.priceLevel.takeIf { usage != 0 } ?: ""
    val ticketKey = mainTicketDetail?.id ?: efaId
    val zoneKey = activeChildProduct?.areaNumber?.takeIf { usage != 0 } ?: ""
    // The creation time is the moment of conversion.
    val created = DateTime()
    // Empty date strings are skipped, so the formatter only parses non-empty text.
    val validFrom = mainTicketDetail?.validFrom?.takeIf { it.isNotEmpty() && usage != 0 }?.let { ISO8601Formatter.parse(it) }
    val validUntil = mainTicketDetail?.validTo?.takeIf { it.isNotEmpty() && usage != 0 }?.let { ISO8601Formatter.parse(it) }
    val ticketArea = activeChildProduct?.areaNumber.takeIf { usage != 0 } ?: ""
    val zoneName = activeChildProduct?.areaNumber.takeIf { usage != 0 } ?: ""

    // The area number fills zoneKey, zoneName and areaNumber alike.
    return PersonalizationTicket(
        userId = userId,
        name = ticketTypeString,
        key = ticketKey,
        priceLevel = ticketLevelString,
        zoneKey = zoneKey,
        zoneName = zoneName,
        areaNumber = ticketArea,
        created = created,
        validUntil = validUntil,
        validFrom = validFrom,
        tariff = ticketNetString ?: "",
        usage = usage
    )
}
