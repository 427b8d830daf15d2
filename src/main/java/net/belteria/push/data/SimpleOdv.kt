package net.belteria.push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A simple origin, destination or via point of a trip: its key and its name.
 */
@Serializable
data class SimpleOdv(
    @SerialName("Key")
    val key: String,
    @SerialName("Name")
    val name: String
)
