/*
 * Models a transport service as serializable data in which every field has a default, so decoding
 * fills in missing keys instead of failing. Nested Product, Operator and Properties classes group
 * its details.
 */
package net.belteria.efa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Transportation(
    val id: String? = null,
    val description: String? = null,
    val disassembledName: String? = null,
    val name: String? = null,
    val number: String? = null,
    val operator: Operator? = null,
    val product: Product? = null,
    val properties: Properties? = null,
    val origin: Location? = null,
    val destination: Location? = null,
) {
    /**
     * Product's numeric fields fall back to -1 when absent, and the serialized key "class" maps to
     * cls because class is a Kotlin keyword.
     */
    @Serializable
    data class Product(
        val id: Int = -1,
        @SerialName("class")
        val cls: Int = -1,
        val name: String? = null,
        val iconId: Int = -1
    )

    /**
     * Operator's fields default to empty strings rather than null.
     */
    @Serializable
    data class Operator(
        val id: String = "",
        val name: String = "",
        val code: String = "",
    )

    @Serializable
    data class Properties(
        val trainName: String? = null,
        val trainType: String? = null,
        val isTTB: Boolean = false,
        val isSTT: Boolean = false,
        val isROP: Boolean = false,
        val tripCode: Int = 0,
        val validity: TimePeriod? = null,
        val version: String? = null,
        val specialFares: String? = null,
        val lineDisplay: String? = null
    )

    /**
     * Replaces the generated data-class string and prints only id, name, product, origin and
     * destination, leaving out the other fields.
     */
    override fun toString(): String {
        return "Transportation(id=$id, name=$name, product=$product, origin=$origin, destination=$destination)"
    }
}
