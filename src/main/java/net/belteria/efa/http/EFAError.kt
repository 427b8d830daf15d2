/*
 * Serializable error payload with optional message and version details.
 */
package net.belteria.efa.http

import kotlinx.serialization.Serializable

@Serializable
data class EFAError(
    val message: String = "",
    val versions: EFAVersions? = null
)
