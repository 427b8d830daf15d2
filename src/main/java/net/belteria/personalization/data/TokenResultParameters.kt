package net.belteria.personalization.data

import kotlinx.serialization.Serializable

/**
 * The tokens of one login and when they expire, in seconds since 1970. Kept only on the device.
 */
@Serializable
data class TokenResultParameters(
    val refreshToken: String?,
    val token: String,
    val expiresIn: Int,
    val expiresAt: Int,
    val tokenType: String,
    val scope: String,
    val idToken: String? = null,
    val sessionState: String? = null,
    val refreshExpiresIn: Int? = null,
    val refreshExpiresAt: Int? = null
) {
    /** The access token is valid before this second since 1970. */
    val validToInSecondsSince1970: Int
        get() = expiresAt
}
