package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A key and value sent with a whole order (e.g. the PayPal request id). */
@Serializable
data class CommonOption(
    @SerialName("Key") val key: String,
    @SerialName("Value") val value: String
)
