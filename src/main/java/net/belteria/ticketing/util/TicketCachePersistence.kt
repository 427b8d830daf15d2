/*
 * Stores orders only in Cache, under the listOrderV2 prefix plus the payload key, so fill has
 * nothing to load. getOrders returns null on a miss and otherwise re-filters the stored list
 * against the current time on every read. clear drops both the V2 and the older list-order groups.
 */
package net.belteria.ticketing.util

import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.http.shop.ListOrdersV2Request
import net.belteria.ticketing.http.shop.ShopBackend

class TicketCachePersistence : TicketPersistence {
    override suspend fun fill(shopBackend: ShopBackend, accessToken: String) {
        /* in this case, nothing */
    }

    override fun clear() {
        Cache.removeAll(Cache.Prefixes.listOrderV2)
        Cache.removeAll(Cache.Prefixes.listOrder)
    }

    override suspend fun getOrders(payload: ListOrdersV2Request.Payload): List<OrderResult>? {
        return Cache.get<List<OrderResult>>(
                "${Cache.Prefixes.listOrderV2}${payload.key}")?.let { payload.filter(it) }
    }

    override suspend fun setOrders(orders: List<OrderResult>, payload: ListOrdersV2Request.Payload) {
        Cache.put("${Cache.Prefixes.listOrderV2}${payload.key}", orders)
    }
}
