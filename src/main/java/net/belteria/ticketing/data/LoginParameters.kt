package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/**
 * The shop login the app hands over: the bearer token and when it runs out (ms since 1970).
 */
@Serializable
data class LoginParameters(val accessToken: String, val validTo: Long = 0)
