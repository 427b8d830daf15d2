/*
 * Keeps an in-memory list of cart items and an optional voucher, and turns the whole cart into
 * JSON and back. Products count as equal when their active child product's efaId and their tariff
 * both match. The validity check also requires the given product's start time to fall within a
 * matching item's validFrom to validTo range.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.Product
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

@Serializable
@Suppress("MemberVisibilityCanBePrivate")
class ShoppingCart {
    private val cartItems = mutableListOf<ShoppingCartItem>()
    var voucher: Voucher? = null

    fun addToShoppingCart(item: ShoppingCartItem) = cartItems.add(item)

    fun clearShoppingCart() = cartItems.clear()

    /**
     * Removes every item with the given item's id, so all duplicates with that id go at once.
     */
    fun removeItem(item: ShoppingCartItem) = cartItems.removeAll { it.id == item.id }

    fun hasProduct(product: Product): Boolean = cartItems.any {
        it.product.activeChildProduct?.efaId == product.activeChildProduct?.efaId
                && it.product.tariff == product.tariff
    }

    fun hasProductDuringValidity(product: Product): Boolean {
        if (product.mainTicketDetail!!.validFrom.isNullOrEmpty()) {
            return false
        }
        // Comparisons are inclusive, so a start equal to an item's validFrom or validTo counts as
        // within validity.
        val given = ISO8601Formatter.parse(product.mainTicketDetail!!.validFrom!!)!!
        for (item in cartItems) {
            val hasProduct = (item.product.activeChildProduct?.efaId == product.activeChildProduct?.efaId
                    && item.product.tariff == product.tariff)
            if (hasProduct) {
                val validFrom = ISO8601Formatter.parse(item.product.mainTicketDetail!!.validFrom!!)
                val validTo = ISO8601Formatter.parse(item.product.mainTicketDetail!!.validTo!!)
                if (given >= validFrom!!) {
                    if (given <= validTo!!) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun isEmpty() = cartItems.isEmpty()
    /**
     * Returns a copy, so callers cannot change the cart's own list.
     */
    fun getShoppingCartItems() = cartItems.toList()


    fun toJson() = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    companion object {
        // Any decoding failure returns null instead of throwing.
        fun fromJson(str: String) = runCatching {
            jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), str)
        }.getOrNull()
    }
}
