/*
 * Keeps locally stored tickets supplied with barcodes and descriptions, and serves filtered views
 * of them. Construction first prunes invalid stored tickets. It then launches a main-scope
 * coroutine that re-runs the stored list through saveMyTickets on the default dispatcher with no
 * product list, so that pass fills only barcodes. saveMyTickets is the shared write path: each
 * ticket, or each purchased ticket nested in a credit ticket, goes through setUpBarcodes and
 * setUpDescriptionText before the whole list is handed to the offline provider. setUpBarcodes
 * reconciles the ticket's barcode with the offline barcode store, and falls back to a network
 * QR-code request that needs stored login parameters.
 */
package net.belteria.ticketing.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.Product
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.extension.toMyTickets
import net.belteria.ticketing.provider.network.ShopNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.provider.offline.MyTicketOfflineProvider
import net.belteria.ticketing.provider.offline.TokenOfflineProvider

class MyTicketRepositoryImpl(override val barcodeOfflineProvider: BarcodeOfflineProvider,
                             override val myTicketOfflineProvider: MyTicketOfflineProvider,
                             override val shopNetworkProvider: ShopNetworkProvider,
                             override var tokenOfflineProvider: TokenOfflineProvider) : MyTicketRepository {

    /**
     * A coroutine scope for running operations on the main thread
     */
    private val scope: CoroutineScope = MainScope()

    /**
     * Pruning runs synchronously before the launch, so the re-save only sees tickets that survived
     * clearInvalidTickets.
     */
    init {
        clearOldTickets()
        saveTickets()
    }

    /**
     * The list is copied on the main scope before the switch to Dispatchers.Default, so the
     * background pass works on its own list object.
     */
    private fun saveTickets() = scope.launch {
        val tickets = myTicketOfflineProvider.getMyTicketsList().toList()
        withContext(Dispatchers.Default) {
            saveMyTickets(tickets, null)
        }
    }

    private fun clearOldTickets() {
        myTicketOfflineProvider.clearInvalidTickets()
    }

    override fun getMyTickets(from: DateTime?, to: DateTime?, validityStateMask: Int) = myTicketOfflineProvider.getMyTicketsList()
            .toMutableList()
            .filter {
                // Only PurchasedMyTicket entries are filtered; every other ticket type passes
                // unchanged. When a bound is given, a null or unparseable validFrom or validTo
                // throws through the !! operators.
                if (it is PurchasedMyTicket) {
                    from?.let { start -> if (ISO8601Formatter.parse(it.validFrom!!)!! < start) return@filter false }
                    to?.let { end -> if (ISO8601Formatter.parse(it.validTo!!)!! > end) return@filter false }
                    val validityState = it.getValidityState().value
                    // The state must be a subset of the mask: with mask 3 and state 2, 3 and 2
                    // gives 2, so the ticket stays; with state 4, 3 and 4 gives 0, so it is
                    // dropped.
                    if ((validityStateMask and validityState) != validityState) return@filter false
                }
                return@filter true
            }
            .onEach { it.description = TicketManager.parseTranslatedText(it.rawDescriptionMap) }

    override fun getBarcodeForPurchaseId(purchaseId: String) = barcodeOfflineProvider.getBarcode(purchaseId)

    override fun clearRepository() {
        myTicketOfflineProvider.clearTickets()
    }

    /**
     * Each order result can yield several tickets; they are flattened into one list in the order
     * of the results.
     */
    override fun convertOrderResultsToMyTickets(orderResults: List<OrderResult>): List<MyTicket> = if (orderResults.isEmpty())
        emptyList()
    else
        orderResults.map { orderResult -> orderResult.toMyTickets() }
                .fold(mutableListOf()) { purchasedTickets, newTicket ->
                    purchasedTickets.addAll(newTicket)
                    purchasedTickets
                }

    override suspend fun saveMyTickets(myTickets: List<MyTicket>, productList: List<Product>?) {
        if (myTickets.isEmpty()) return
        // For a CreditMyTicket only its nested purchased tickets are prepared, while addNewTickets
        // still receives the top-level list including the credit ticket.
        myTickets.forEach { myTicket ->
            if (myTicket is CreditMyTicket) {
                myTicket.purchasedMyTickets.forEach {
                    setUpBarcodes(it)
                    setUpDescriptionText(it, productList)
                }
            } else {
                setUpBarcodes(myTicket)
                setUpDescriptionText(myTicket, productList)
            }
        }
        myTicketOfflineProvider.addNewTickets(myTickets)
    }

    private suspend fun setUpBarcodes(myTicket: MyTicket) {
        if (myTicket.productType == "CiBo")
            return
        if (myTicket.validTo.isEmpty())
//            no barcode handling for tickets without an end of validity
            return
        val offlineBarcode = barcodeOfflineProvider.getBarcode(myTicket.orderTicketDetailId)
        when {
//            both barcodes are not empty --> nothing to do
            offlineBarcode.isNotEmpty() && myTicket.barcode.isNotEmpty() -> return
//            offline barcode is not empty, online barcode is empty --> set onlineBarcode with offline barcode
            offlineBarcode.isNotEmpty() && myTicket.barcode.isEmpty() -> myTicket.barcode = offlineBarcode
//            offline barcode is empty, online barcode is not empty --> store online barcode offline
            offlineBarcode.isEmpty() && myTicket.barcode.isNotEmpty() -> barcodeOfflineProvider.putBarcode(myTicket.orderTicketDetailId, myTicket.barcode)
//            both barcodes are empty --> fetch barcode from online source and put it on the myTicket
            offlineBarcode.isEmpty() && myTicket.barcode.isEmpty() -> {
                // only fetch a barcode while the ticket has not expired yet
                if (DateTime() <= ISO8601Formatter.parse(myTicket.validTo) ?: DateTime())
                    // If validTo does not parse, the comparison is made against a newly
                    // constructed DateTime instead.
                    getBarcodeOnline(myTicket)
            }
        }
    }

    private fun setUpDescriptionText(myTicket: MyTicket, productList: List<Product>?) {
        if (productList.isNullOrEmpty()) {
            return
        }
        // Products are scanned in order, and the scan ends after the first product whose pass
        // leaves a non-empty description. A child whose efaId matches ticketId takes precedence,
        // using the parent's description or raw map wherever its own is null or empty.
        productList.forEach { product ->
            for (childProduct in product.childProducts) {
                if (childProduct.efaId == myTicket.ticketId) {
                    myTicket.description = if (childProduct.description.isNullOrEmpty()) product.description else
                        childProduct.description
                    myTicket.rawDescriptionMap = if (childProduct.rawDescriptionMap.isNullOrEmpty()) product.rawDescriptionMap else
                        childProduct.rawDescriptionMap
                    break
                }
            }
            if (product.efaId == myTicket.ticketId && myTicket.description.isNullOrEmpty()) {
                myTicket.description = product.description
                myTicket.rawDescriptionMap = product.rawDescriptionMap
            }
            // A description already present before the call also ends the scan after the first
            // product, though a matching child of that product can still overwrite it.
            if (myTicket.description.isNotEmpty()) {
                return
            }
        }
    }

    private suspend fun getBarcodeOnline(myTicket: MyTicket) {
        // Without stored login parameters no request is made and the barcode stays empty.
        val loginParameters = tokenOfflineProvider.readLoginParameters() ?: return
        // The literal text null and empty ids are skipped; any other id that is not a valid Long
        // makes toLong throw NumberFormatException.
        if (myTicket.orderTicketDetailId == "null" || myTicket.orderTicketDetailId.isEmpty()) return
        val pair = shopNetworkProvider.requestQRCode(myTicket.orderTicketDetailId.toLong(), loginParameters.accessToken)
        println("MyTicketRepo 5 $pair myTicket $myTicket")
        // The barcode is set and cached offline only when the pair's first element is present and
        // its second is null; otherwise the ticket is left unchanged.
        if (pair.first != null && pair.second == null) {
            myTicket.barcode = pair.first!!
            barcodeOfflineProvider.putBarcode(myTicket.orderTicketDetailId, myTicket.barcode)
        }
    }

}
