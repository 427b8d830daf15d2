/*
 * Declares the ticket repository contract: four providers for stored tickets, barcodes, login
 * tokens and shop network calls, plus operations to read, filter, convert and save tickets.
 */
package net.belteria.ticketing.repository

import net.belteria.common.util.DateTime
import net.belteria.ticketing.Product
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.provider.network.ShopNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.provider.offline.MyTicketOfflineProvider
import net.belteria.ticketing.provider.offline.TokenOfflineProvider

interface MyTicketRepository {

    val myTicketOfflineProvider: MyTicketOfflineProvider
    val barcodeOfflineProvider: BarcodeOfflineProvider
    val tokenOfflineProvider: TokenOfflineProvider
    val shopNetworkProvider: ShopNetworkProvider

    /**
     * In the implementation, validityStateMask keeps a purchased ticket only when every bit of its
     * validity state is also set in the mask, so the default 7 admits states built from bits 1, 2
     * and 4.
     */
    fun getMyTickets(from: DateTime? = null, to: DateTime? = null, validityStateMask: Int = 7): List<MyTicket>
    fun getBarcodeForPurchaseId(purchaseId: String): String
    fun clearRepository()
    fun convertOrderResultsToMyTickets(orderResults: List<OrderResult>): List<MyTicket>
    suspend fun saveMyTickets(myTickets: List<MyTicket>, productList: List<Product>?)
}
