package net.belteria.ticketing.util

import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.http.shop.ListOrdersV2Request
import net.belteria.ticketing.http.shop.ShopBackend

/** A store of the user's orders that can answer ListOrdersV2 queries without the shop. */
interface TicketPersistence {

    /** Brings the store up to date with the shop, where it keeps more than what it was given. */
    suspend fun fill(shopBackend: ShopBackend, accessToken: String)

    /**
     * Removes all stored orders, whatever query they were kept for.
     */
    fun clear()

    /** The orders of the query, filtered as the shop would; null when the store cannot answer it. */
    suspend fun getOrders(payload: ListOrdersV2Request.Payload): List<OrderResult>?

    /** Keeps the shop's answer to the query. */
    suspend fun setOrders(orders: List<OrderResult>, payload: ListOrdersV2Request.Payload)
}
