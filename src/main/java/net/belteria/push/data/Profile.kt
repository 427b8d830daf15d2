package net.belteria.push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The device's registration at the push service: [reference] is the push token, [id] the id the
 * service gave at registration (null until then) and [active] whether pushes are sent.
 */
@Serializable
data class Profile(
    @SerialName("Reference")
    val reference: String,
    @SerialName("Id")
    val id: String? = null,
    @SerialName("Active")
    val active: Boolean = true
)
