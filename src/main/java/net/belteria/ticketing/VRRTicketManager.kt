package net.belteria.ticketing

import net.belteria.common.logger.Logging
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.validator.TariffValidator
import net.belteria.ticketing.validator.VRSTariffValidator
import net.belteria.ticketing.validator.WTBTariffValidator

/**
 * File-private logger tagged "VRRTicketManager", visible only inside this file.
 */
private val logger = Logging.logger("VRRTicketManager")

/**
 * The manager of every customer but VRN and RVV: products of the VRS and the WTB tariff. Its
 * listeners are set after creation, as the factory passes none.
 */
class VRRTicketManager(
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    personalizationBackend: PersonalizationBackend?
) : TicketManager(
    shopBackend = shopBackend,
    efaBackend = efaBackend,
    personalizationBackend = personalizationBackend
) {
    // A fresh list on every call, like the other managers; a validator keeps no state between calls.
    override fun getTariffValidators(): List<TariffValidator> = listOf(VRSTariffValidator(), WTBTariffValidator())
}
