/*
 * Maps numeric personalization error codes to named cases.
 */
package net.belteria.personalization.data

enum class PersonalizationErrorCodes(val code: Int) {
    UnknownPersonalizationError( 1),
    NoTokenRequestParameters( 2),
    NoAccessTokenAvailable( 3),
    LoginFailed( 4),
    TokenRefreshmentFailed( 5),
    NoPaymentProviderAvailable( 6),
    NoActivePaymentProviderAvailable( 7),
    NoRefreshTokenFound( 8),
    NoIdTokenFound( 9);

    companion object {
        /**
         * Scans the cases in order, and any code that matches none, such as 42, falls back to
         * UnknownPersonalizationError with code 1.
         */
        fun fromInt(code: Int) = values().firstOrNull { it.code == code } ?: UnknownPersonalizationError
    }
}
