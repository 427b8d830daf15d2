/*
 * Serializable product category record, with every field nullable and given a default.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable

@Serializable
data class ProductCategory(
    val sort: Int? = -1,
    val tariff : String? = "" ,
    val tariffDisplay : String? = "" ,
    val description : String? = "" ,
    val name : String? = "" ,
    )
