package net.belteria.common.http.auth

/**
 * How a request authenticates; the client adds the header a subtype stands for.
 */
interface BelteriaAuth

/**
 * Sent as "Authorization: Bearer <token>".
 */
class BearerTokenAuth(val token: String) : BelteriaAuth
