/*
 * Serializable key holding RelationArea objects and plain scopeAreas strings; absent fields decode
 * to empty strings or lists.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

@Serializable
data class RelationKey(
    val id: String? = "",
    val name: String? = "",
    val code: String? = "",
    val areas: List<RelationArea>? = emptyList(),
    val scopeAreas: List<String>? = emptyList()
)
