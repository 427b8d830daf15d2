/*
 * Serializable id and name pair; absent fields decode to empty strings.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

@Serializable
data class RelationArea(
    val id: String? = "",
    val name: String? = ""
)
