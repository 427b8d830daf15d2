/*
 * Holds a user's name and property list, serialized under the keys "Name" and "UserProperty".
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields accept null values.
 */
@Serializable
data class User(
    @SerialName("Name") val name: String?,
    @SerialName("UserProperty") val userProperty: List<UserProperty>?
) {
    companion object {

    }
}
