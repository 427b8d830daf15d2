/*
 * Maps numeric error codes to named product-data-form failures, and unknown codes fall back to
 * InternalError.
 */
package net.belteria.ticketing.error

enum class ProductDataFormErrorCodes (val code: Int) {
    InternalError (0),
    NotValidEfaId (1),
    NoMatchingProduct (2),
    EmptyValidFromDate (3),
    EmptyPriceLevel (4),
    EmptyRelationArea (5),
    EmptyAreaNumber (6),
    UseQuotaIsLessThanOne (7),
    NotValidTariff (8),
    AreaRestrictionNotMet (9);

    companion object {
        fun fromInt(code: Int): ProductDataFormErrorCodes {
            // Scans all constants in order; for example, fromInt(42) finds no match and returns
            // InternalError (code 0).
            return values().firstOrNull {it.code == code} ?: InternalError
        }
    }
}
