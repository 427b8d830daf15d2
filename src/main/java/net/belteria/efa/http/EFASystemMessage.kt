/*
 * Serializable system message; every property has a default, so keys absent from the input decode
 * as -1 or empty strings.
 */
package net.belteria.efa.http

import kotlinx.serialization.Serializable

@Serializable
data class EFASystemMessage(
    val code: Int = -1,
    val module: String = "",
    val type: String = "",
    val subType: String = "",
    val error: String = "",
    val text: String = "",
)
