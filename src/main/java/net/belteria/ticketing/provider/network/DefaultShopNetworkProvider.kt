package net.belteria.ticketing.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.http.shop.ListOrdersV2Request
import net.belteria.ticketing.http.shop.ShopBackend

/**
 * The shop calls of the ticketing library against [shopBackend]. Results come as (value, error);
 * an error is never thrown.
 */
class DefaultShopNetworkProvider(private val shopBackend: ShopBackend) {

    /**
     * The user's orders as ListOrdersV2 answers them for the query (see [ListOrdersV2Request.Payload]).
     * The shop is asked each time: no orders are stored here, so [forceReload] makes no difference.
     */
    suspend fun requestPurchasedTicketsV2(
        from: DateTime?,
        to: DateTime?,
        index: Int?,
        maxNumber: Int?,
        timeFilterMask: Int,
        ticketFilterMask: Int,
        accessToken: String,
        forceReload: Boolean
    ): Pair<List<OrderResult>?, BelteriaError?>? {
        val payload = ListOrdersV2Request.Payload(from, to, index, maxNumber, timeFilterMask, ticketFilterMask)
        val result = ListOrdersV2Request(payload).run(shopBackend.generateShopUrl(), accessToken)
        return result.error()?.let { null to it } ?: (result.data?.listOrdersResults to null)
    }
}
