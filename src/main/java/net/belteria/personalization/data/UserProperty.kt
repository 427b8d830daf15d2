package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This serializable object represents a specific key-value pair of user properties
 * that is assigned to a specific personalization user.
 *
 * @param id - ID of the user property assigned to a user
 * @param userId - ID of the user
 * @param key - Property key
 * @param value - Property value
 *
 */

@Serializable
data class UserProperty(
    @SerialName("ID")
    val id: Long?,
    @SerialName("UserID")
    val userId: Long?,
    @SerialName("Key")
    val key: String?,
    @SerialName("Value")
    val value: String?
)
