package net.belteria.ticket_plugin

import android.app.Activity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.belteria.common.logger.Logging
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes

/**
 * Carries TicketPlugin's calls to the [TicketManager] and its answers back to Dart, as JSON made by
 * [JsonConverter]. A call that gets a Result is answered through it exactly once; the others are
 * answered by TicketPlugin at once and their results follow as events on the event channel (the
 * manager's listeners). Replies and events are posted on the main thread through the activity, so
 * nothing reaches Dart before [setActivity]. JSON from Dart that does not decode is answered with
 * TicketingError ProductCorrupted as a BELTERIA_ERROR package: through the Result where there is
 * one, else as an event.
 */
class FlutterTicketManager {

    /**
     * Any call before setTicketManager throws UninitializedPropertyAccessException.
     */
    private lateinit var ticketManager: TicketManager
    private var activity: Activity? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * SupervisorJob keeps one failed answer from cancelling the scope and the other answers with
     * it; the manager's calls run on IO, off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Uses [manager] from now on and sends what its listeners hear out as events. */
    fun setTicketManager(manager: TicketManager) = with(JsonConverter) {
        ticketManager = manager
        // The list-only listeners stay unset: the result listeners already send each list.
        manager.productValidationResultListener = { emit(convertValidationResultToJson(it)) }
        manager.productValidationErrorListener = { emit(convertTicketingErrorToJson(it, BELTERIA_ERROR)) }
        manager.productValidationListener = { result, error -> emit(convertCombinedValidationResultToJson(result, error)) }
        manager.allProductsResultListener = { list, error -> emit(convertProductListResultToJson(list, error)) }
        manager.allProductsError = { emit(convertTicketingErrorToJson(it, PRODUCT_LIST_ERROR)) }
        manager.tripResultsProductListResultListener = { list, error -> emit(convertProductListResultToJson(list, error, true)) }
        manager.tripResultsProductListError = { emit(convertTicketingErrorToJson(it, TRIP_RESULTS_PRODUCT_LIST_ERROR)) }
        manager.createOrderListener = { emit(convertCreateOrderRequestResult(it)) }
        manager.createOrderError = { emit(convertTicketingErrorToJson(it, ORDER_RESULT_ERROR)) }
        // A null barcode is sent as an empty string in the package.
        manager.qrCodeListener = { emit(createJsonPackage(TICKET_BARCODE_RESULT, it ?: "")) }
        manager.qrCodeError = { emit(convertTicketingErrorToJson(it, TICKET_BARCODE_ERROR)) }
        manager.uploadPermitListener = { ids, error -> emit(convertUploadPermitResultList(ids, error)) }
        manager.voucherStatusListener = { emit(convertVoucher(it)) }
        manager.voucherStatusError = { emit(convertTicketingErrorToJson(it, VOUCHER_STATUS_ERROR)) }
        manager.productDataFormValidationListener = { product, error -> emit(convertValidateProductFormResult(product, error)) }
        manager.productFromCreditListener = { product, error -> emit(convertProductFromCreditResult(product, error)) }
        manager.saveExternalProductListener = { ticket, error -> emit(convertSaveExternalProductResult(ticket, error)) }
        manager.deleteExternalProductListener = { id, error -> emit(convertDeleteExternalProductResult(id, error)) }
        manager.getExternalProductsListener = { tickets, error -> emit(convertGetExternalProductsResult(tickets, error)) }
        manager.createOrderResultListener = { tickets, error -> emit(convertCreateOrderResult(tickets, error)) }
        manager.createCiBoOrderListener = { result, error -> emit(convertCreateCiBoOrder(result, error)) }
        manager.cancelSubscriptionListener = { success, error -> emit(convertCancelSubscription(success, error)) }
        manager.ciboTicketDetailsListener = { details, error -> emit(convertCiBoTicketDetails(details, error)) }
    }

    /** The activity whose main thread replies and events are posted on. */
    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /** Where events go; null while Dart does not listen, and events are then dropped. */
    fun setEventSink(eventSink: EventChannel.EventSink?) {
        // Events posted later use the new sink, since emit reads it on the main thread.
        this.eventSink = eventSink
    }

    /**
     * Calls without a Result pass straight through; their outcome arrives through the listeners
     * set in setTicketManager.
     */
    fun login(token: String, validForMillis: Long) = ticketManager.login(token, validForMillis)

    fun logout() = ticketManager.logout()

    /** The cart as a SHOPPING_CART package. */
    fun getShoppingCart(): String? = JsonConverter.convertShoppingCart(ticketManager.shoppingCart)

    /** Adds the product; the cart, or the manager's refusal as a BELTERIA_ERROR package, to [result]. */
    fun addToShoppingCart(product: String, result: Result) {
        // For undecodable JSON decoded has already replied, so returning here keeps the single
        // reply.
        val error = ticketManager.addToShoppingCart(decoded(result) { JsonConverter.convertJsonToProduct(product) } ?: return)
        // Runs on the caller's thread, unlike answer(); an error from the manager takes the place
        // of the cart.
        reply(result, error?.let { JsonConverter.convertTicketingErrorToJson(it, JsonConverter.BELTERIA_ERROR) } ?: getShoppingCart())
    }

    fun removeItemFromShoppingCart(item: String, result: Result) {
        ticketManager.removeItemFromShoppingCart(decoded(result) { JsonConverter.convertJsonToShoppingCartItem(item) } ?: return)
        reply(result, getShoppingCart())
    }

    /** [items] is a JSON array of cart items. */
    fun removeItemsFromShoppingCart(items: String, result: Result) {
        ticketManager.removeItemsFromShoppingCart(decoded(result) { JsonConverter.convertJsonToShoppingCartItemArray(items) } ?: return)
        reply(result, getShoppingCart())
    }

    fun purchaseShoppingCart(payPalRequestId: String?) = ticketManager.purchaseShoppingCart(payPalRequestId)

    fun clearShoppingCart() = ticketManager.clearShoppingCart()

    /** The saved invoice's path as the INVOICE of a combo. */
    fun downloadPdfInvoice(id: Long, result: Result) = answer(result) {
        // The combo's toString() is the JSON string replied to Dart.
        ticketManager.downloadPdfInvoice(id).let { (path, error) -> JsonConverter.convertInvoiceErrorCombo(path, error).toString() }
    }

    fun getFavouriteProducts(result: Result) = answer(result) {
        ticketManager.getFavouriteProducts().let { (list, error) -> JsonConverter.convertProductListErrorCombo(list, error).toString() }
    }

    /** The product with the error, if any, as a combo. */
    fun addFavouriteProduct(product: String, userId: Long, result: Result) {
        val decoded = decoded(result) { JsonConverter.convertJsonToProduct(product) } ?: return
        // Decoding happens before the background work, so bad JSON is answered at once and no
        // request is started.
        answer(result) { JsonConverter.convertProductErrorCombo(decoded, ticketManager.addFavouriteProduct(decoded, userId)).toString() }
    }

    fun deleteFavouriteProduct(product: String, result: Result) {
        val decoded = decoded(result) { JsonConverter.convertJsonToProduct(product) } ?: return
        answer(result) { JsonConverter.convertProductErrorCombo(decoded, ticketManager.deleteFavouriteProduct(decoded)).toString() }
    }

    fun getSavedExternalProducts() = ticketManager.getSavedExternalProducts()

    fun saveExternalProduct(product: String, userId: Long) {
        // There is no Result here, so a decoding failure goes out as an event.
        ticketManager.saveExternalProduct(decoded { JsonConverter.convertJsonToProduct(product) } ?: return, userId)
    }

    fun deleteSavedExternalProduct(externalMyTicketId: String) = ticketManager.deleteSavedExternalProduct(externalMyTicketId)

    /** The direct product the data form describes, or the error, as a combo. */
    fun isDirectlyPurchasable(productDataForm: String, result: Result) {
        val form = decoded(result) { JsonConverter.convertJsonToProductDataForm(productDataForm) } ?: return
        answer(result) { ticketManager.isDirectlyPurchasable(form).let { (product, error) -> JsonConverter.convertProductErrorCombo(product, error).toString() } }
    }

    fun isFromTripResultPurchasable(productDataForm: String, result: Result) {
        val form = decoded(result) { JsonConverter.convertJsonToProductDataForm(productDataForm) } ?: return
        answer(result) { ticketManager.isFromTripResultPurchasable(form).let { (product, error) -> JsonConverter.convertProductErrorCombo(product, error).toString() } }
    }

    fun getExternalProductList(update: Boolean, result: Result) = answer(result) {
        ticketManager.getExternalProductList(update).let { (list, error) -> JsonConverter.convertProductListErrorCombo(list, error).toString() }
    }

    fun validateVoucherCode(code: String) = ticketManager.validateVoucherCode(code)

    fun clearVoucher() = ticketManager.clearVoucher()

    fun getProductFromCredit(creditMyTicket: String) {
        ticketManager.getProductFromCredit(decoded { JsonConverter.convertJsonToCreditMyTicket(creditMyTicket) } ?: return)
    }

    fun getTripResultsProducts(update: Boolean) = ticketManager.getTripResultsProducts(update)

    fun getDirectProducts(update: Boolean) = ticketManager.getDirectProducts(update)

    fun sendCreateOrderResultPayload(json: String) {
        ticketManager.sendCreateOrderResultPayload(decoded { JsonConverter.convertJsonToCreateOrderResultPayload(json) } ?: return)
    }

    fun sendCreateCiBoOrderPayload(json: String) {
        ticketManager.sendCreateCiBoOrderPayload(decoded { JsonConverter.convertJsonToCreateCiBoOrderPayload(json) } ?: return)
    }

    fun validateProduct(product: String, isDirectPurchase: Boolean) {
        ticketManager.validateProduct(decoded { JsonConverter.convertJsonToProduct(product) } ?: return, isDirectPurchase)
    }

    fun validateProductDataForm(productDataForm: String) {
        ticketManager.validateProductDataForm(decoded { JsonConverter.convertJsonToProductDataForm(productDataForm) } ?: return)
    }

    fun sendCancelSubscriptionRequest(ticketId: String) = ticketManager.sendCancelSubscriptionRequest(ticketId)

    /** The tickets as a MY_TICKETS_RESULT package; [from] and [to] as "yyyy-MM-dd'T'HH:mm". */
    fun getPurchasedTicketsV2(
        from: String?,
        to: String?,
        index: Int?,
        maxNumber: Int?,
        timeFilterMask: Int,
        ticketFilterMask: Int,
        forceReload: Boolean,
        result: Result,
    ) {
        // Both dates are decoded in one step; a null date stays null, and a failure in either one
        // answers the call once with the error.
        val (fromDate, toDate) = decoded(result) {
            listOf(from, to).map { date -> date?.let { JsonConverter.convertDateTimeStringToBelteriaDateTime(it) } }
        } ?: return
        answer(result) {
            ticketManager.getPurchasedTicketsV2(fromDate, toDate, index, maxNumber, timeFilterMask, ticketFilterMask, forceReload)
                .let { (tickets, error) -> JsonConverter.convertMyTicketResult(tickets, error) }
        }
    }

    fun clearCache() = ticketManager.clearCache()

    fun requestBarcode(id: Long) = ticketManager.requestBarcode(id)

    /** The permits as convertTicketEntitlementResultToJson writes them. */
    fun requestTicketEntitlements(enableDocument: Boolean, usage: Int?, id: String?, result: Result) = answer(result) {
        ticketManager.requestTicketEntitlements(enableDocument, usage, id).let { (list, error) -> JsonConverter.convertTicketEntitlementResultToJson(list, error) }
    }

    fun setLanguage(code: String) = ticketManager.setLanguage(code)

    fun getCiBoTicketDetails(id: String) = ticketManager.getCiBoTicketDetails(id)

    fun getTariffRegionGisObjects(relationId: String, net: String, result: Result) = answer(result) {
        ticketManager.getTariffRegionGisObjects(relationId, net).let { (gis, error) -> JsonConverter.convertGisObjectsErrorCombo(gis, error).toString() }
    }

    fun uploadPermit(image: ByteArray) = ticketManager.uploadPermit(image)

    fun getCustomerInfo(result: Result) = answer(result) {
        ticketManager.getCustomerInfo().let { (info, error) -> JsonConverter.convertCustomerInfoErrorCombo(info, error).toString() }
    }

    /** Works out the answer in the background and replies it to [result]. */
    private fun answer(result: Result, work: suspend () -> String) {
        // The work runs on the IO dispatcher; only the reply goes back to the main thread.
        scope.launch { reply(result, work()) }
    }

    private fun reply(result: Result, value: Any?) {
        // Without an activity the reply is dropped and the Result stays unanswered.
        activity?.runOnUiThread { result.success(value) }
    }

    private fun emit(event: String) {
        // Without an activity or a sink the event is dropped.
        activity?.runOnUiThread { eventSink?.success(event) }
    }

    /**
     * What [decode] makes of Dart's JSON; null when it does not decode, after the error has been
     * replied to [result] or, without one, sent as an event.
     */
    private inline fun <T> decoded(result: Result? = null, decode: () -> T): T? = try {
        decode()
    } catch (e: Exception) {
        logger.warn { "Undecodable JSON from Dart: ${e.message}" }
        // Any exception from decoding, not only a JSON error, becomes ProductCorrupted; without a
        // message the text is empty.
        val error = TicketingError(TicketingErrorCodes.ProductCorrupted.code, e.message ?: "")
        // Replied where the caller has a Result, else emitted, so each failure reaches Dart once.
        JsonConverter.convertTicketingErrorToJson(error, JsonConverter.BELTERIA_ERROR).let { if (result != null) reply(result, it) else emit(it) }
        null
    }

    private companion object {
        val logger = Logging.logger("FlutterTicketManager")
    }
}
