/*
 * Serializable version record in which keys absent from the input decode as empty strings.
 */
package net.belteria.efa.http

import kotlinx.serialization.Serializable

@Serializable
data class EFAVersions(
    val controller: String = "",
    val interfaceMax: String = "",
    val interfaceMin: String = "",
)
