/*
 * Gives each ticketing error a fixed numeric code, from 1 to 16, and looks cases up by that
 * number.
 */
package net.belteria.ticketing.error

enum class TicketingErrorCodes(val code: Int) {
    InternalError(1),
    NotValidStop(2),
    ProductCorrupted(3),
    NoTicketAvailableWithTheID(4),
    NotValidCombination(5),
    NotValidTariff(6),
    TicketDetailsNotAvailable(7),
    NotLoggedIn(8),
    NotEnoughCredit(9),
    ProductNotPurchasable(10),
    NotMatchingProduct(11),
    NotDirectlyPurchasableProduct(12),
    StopIsNotMatchingThePriceLevel(13),
    AreaIsNotMatchingThePriceLevel(14),
    BackendNotConfigured(15),
    CheckForSubscriptionFailed(16);

    companion object {
        /**
         * Checks every case in turn; a number with no match, such as 0 or 99, gives InternalError
         * rather than null.
         */
        fun fromInt(code: Int) =
            TicketingErrorCodes.values().firstOrNull { it.code == code }
                ?: InternalError
    }
}
