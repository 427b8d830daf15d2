package net.belteria.ticketing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.belteria.common.error.BelteriaError
import net.belteria.common.http.URLBuilder
import net.belteria.common.http.auth.BearerTokenAuth
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.ticketing.blueprint.ProductListGenerator
import net.belteria.ticketing.data.GisObjects
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.personalization.TicketEntitlement
import net.belteria.ticketing.data.shop.CommonOption
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateCiBoOrderResult
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.CustomerInfo
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.data.shop.fromPaymentInfoResponse
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.toExternalMyTicket
import net.belteria.ticketing.extension.toPersonalizationTicket
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.DeletePersonalizationTicketRequest
import net.belteria.ticketing.http.personalization.GetFavouriteProductsRequest
import net.belteria.ticketing.http.personalization.GetSavedExternalProductsRequest
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.personalization.PostPersonalizationTicketRequest
import net.belteria.ticketing.http.personalization.TicketEntitlementRequest
import net.belteria.ticketing.http.personalization.TicketPermissionsRequest
import net.belteria.ticketing.http.personalization.UploadTicketEntitlementImageRequest
import net.belteria.ticketing.http.shop.CiBoTicketDetails
import net.belteria.ticketing.http.shop.CreateCiBoOrderRequest
import net.belteria.ticketing.http.shop.CreateOrderRequest
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.http.shop.VoucherStatusRequest
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.provider.network.ticketPersistences
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.provider.offline.MyTicketOfflineProvider
import net.belteria.ticketing.provider.offline.TokenOfflineProvider
import net.belteria.ticketing.repository.MyTicketRepository
import net.belteria.ticketing.repository.MyTicketRepositoryImpl
import net.belteria.ticketing.util.Cache
import net.belteria.ticketing.util.context
import net.belteria.ticketing.validator.TariffValidator

// selected language
var selLanguage: String = "de"

// fallback language
var fallLanguage: String = "en"

/**
 * File-private logger tagged "TicketManager"; only code in this file can use it.
 */
private val logger: Logger = Logging.logger("TicketManager")

/**
 * The ticket shop of one customer (a transport association), with its tariff validators. Needs the
 * library's context (TicketManagerFactory sets it). The login and the user's tickets are kept in
 * the app's storage, product lists and the user's data in the cache.
 *
 * Methods that return a result are suspending and give (value, error); the others run in the
 * background and answer through the listeners, which may be set at any time and are called on a
 * background thread. Errors are [BelteriaError] values, never thrown: a call that needs the user's
 * login gives TicketingError NotLoggedIn without one, one that needs a product-list URL or the
 * personalization server BackendNotConfigured without it, and a product of a tariff no validator
 * knows NotValidTariff.
 */
abstract class TicketManager(
    private val shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    private val personalizationBackend: PersonalizationBackend?,
    var productValidationResultListener: ((ValidationResult) -> Unit)? = null,
    var productValidationErrorListener: ((BelteriaError) -> Unit)? = null,
    var productValidationListener: ((ValidationResult, BelteriaError?) -> Unit)? = null,
    var allProductsListener: ((List<Product>) -> Unit)? = null,
    var allProductsError: ((BelteriaError) -> Unit)? = null,
    var allProductsResultListener: ((List<Product>, BelteriaError?) -> Unit)? = null,
    var tripResultsProductListListener: ((List<Product>) -> Unit)? = null,
    var tripResultsProductListError: ((BelteriaError) -> Unit)? = null,
    var tripResultsProductListResultListener: ((List<Product>, BelteriaError?) -> Unit)? = null,
    var createOrderListener: ((CreateOrderRequestResult) -> Unit)? = null,
    var createOrderError: ((BelteriaError) -> Unit)? = null,
    var purchasedTicketsListener: ((List<OrderResult>) -> Unit)? = null,
    var purchasedTicketsError: ((BelteriaError) -> Unit)? = null,
    var qrCodeListener: ((String?) -> Unit)? = null,
    var uploadPermitListener: ((List<Long>, BelteriaError?) -> Unit)? = null,
    var qrCodeError: ((BelteriaError) -> Unit)? = null,
    var voucherStatusListener: ((Voucher) -> Unit)? = null,
    var voucherStatusError: ((BelteriaError) -> Unit)? = null,
    var myTicketsListener: ((List<MyTicket>, BelteriaError?) -> Unit)? = null,
    var productDataFormValidationListener: ((Product?, BelteriaError?) -> Unit)? = null,
    var productFromCreditListener: ((Product?, BelteriaError?) -> Unit)? = null,
    var saveExternalProductListener: ((ExternalMyTicket?, BelteriaError?) -> Unit)? = null,
    var deleteExternalProductListener: ((String?, BelteriaError?) -> Unit)? = null,
    var getExternalProductsListener: ((List<ExternalMyTicket>, BelteriaError?) -> Unit)? = null,
    var productFromMyTicketListener: ((Product, BelteriaError?) -> Unit)? = null,
    var createOrderResultListener: ((List<MyTicket>, BelteriaError?) -> Unit)? = null,
    var createCiBoOrderListener: ((CreateCiBoOrderResult?, BelteriaError?) -> Unit)? = null,
    var cancelSubscriptionListener: ((Boolean, BelteriaError?) -> Unit)? = null,
    var ciboTicketDetailsListener: ((CiBoTicketDetails?, BelteriaError?) -> Unit)? = null
) {

    /** Where the products bought directly are listed; not configured while null or blank. */
    var productDirectListUrl: String? = null

    /** Where the products offered for trip results are listed; not configured while null or blank. */
    var productNaListUrl: String? = null

    /** The validators of the tariffs this customer sells; a product goes to the last one of its tariff. */
    abstract fun getTariffValidators(): List<TariffValidator>

    /** The products the user is about to buy, with the voucher to pay them with. */
    val shoppingCart = ShoppingCart()

    // Built once and shared by the validators and the EFA network provider.
    private val efa = efaBackend.toEfa()
    private val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend)
    private val efaNetworkProvider = DefaultTicketingEfaNetworkProvider(efa)
    private val tokenOfflineProvider = TokenOfflineProvider()
    // Shares tokenOfflineProvider with login and logout, so the repository sees the same stored
    // token.
    private val myTicketRepository: MyTicketRepository =
        MyTicketRepositoryImpl(BarcodeOfflineProvider(), MyTicketOfflineProvider(), shopNetworkProvider, tokenOfflineProvider)
    // Lazy so the abstract getTariffValidators is not called while the base constructor runs,
    // before subclass fields are set.
    private val productListGenerator by lazy { ProductListGenerator(getTariffValidators()) }
    // SupervisorJob keeps one failed call from cancelling the scope for later calls. Listeners
    // therefore run on IO threads.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Keeps the user's login for [validForMillis] from now; the shop and account calls use its token. */
    fun login(accessToken: String, validForMillis: Long) =
        tokenOfflineProvider.writeLoginParameters(LoginParameters(accessToken, System.currentTimeMillis() + validForMillis))

    /** Forgets the login and everything of the user: tickets, stored orders, cached data, cart and voucher. */
    fun logout() {
        // The token goes first, so calls racing with logout see no login.
        tokenOfflineProvider.clear()
        myTicketRepository.clearRepository()
        ticketPersistences.forEach { it.clear() }
        // Entries tied to the user; product lists are not user data and stay cached.
        listOf(Cache.Keys.customerInfo, Cache.Keys.favouriteProducts, Cache.Keys.savedExternalProducts).forEach { Cache.remove(it) }
        // Removed by prefix, as each usage, id and document flag has its own key.
        Cache.removeAll(Cache.Prefixes.ticketEntitlements)
        clearShoppingCart()
        clearVoucher()
    }

    /** Adds the product as a new item; ProductNotPurchasable while one of its options is not valid. */
    fun addToShoppingCart(product: Product): BelteriaError? {
        // Checks the options of the product and its children; a disabled option passes.
        if (!product.isPurchasable()) return ticketingError(TicketingErrorCodes.ProductNotPurchasable)
        shoppingCart.addToShoppingCart(ShoppingCartItem(product = product))
        return null
    }

    // Goes by the item, so one of several copies of a product can be removed.
    fun removeItemFromShoppingCart(item: ShoppingCartItem) = shoppingCart.removeItem(item)

    fun removeItemsFromShoppingCart(items: List<ShoppingCartItem>) = items.forEach { shoppingCart.removeItem(it) }

    fun clearShoppingCart() = shoppingCart.clearShoppingCart()

    /**
     * Orders the cart's items with its voucher. The shop answers with the orders, which get their
     * tickets once paid, and the page to pay them on: [createOrderListener], or [createOrderError].
     */
    fun purchaseShoppingCart(payPalRequestId: String?) = launch {
        // Without a login the shop is never asked.
        val token = token() ?: return@launch createOrderError?.invoke(ticketingError(TicketingErrorCodes.NotLoggedIn))
        val payload = CreateOrderRequest.Payload(
            orders = shoppingCart.getShoppingCartItems().map { it.product.generateOrder() },
            commonOptions = listOfNotNull(payPalRequestId?.let { CommonOption("PayPalRequestId", it) }),
            voucherCode = shoppingCart.voucher?.voucherNumber ?: ""
        )
        val (response, error) = shopNetworkProvider.requestCreateOrder(payload, token)
        // A missing response without an error still reports InternalError, so the error listener
        // always gets a cause.
        if (error != null || response == null) return@launch createOrderError?.invoke(error ?: ticketingError(TicketingErrorCodes.InternalError))
        val tickets = myTicketRepository.convertOrderResultsToMyTickets(response.orders ?: emptyList())
        // An absent redirect URL becomes "".
        createOrderListener?.invoke(CreateOrderRequestResult(tickets, response.redirectUrl ?: "", response.logMessage))
    }

    /**
     * Hands the payment's outcome to the shop and keeps the tickets it issued, with their QR codes
     * ([createOrderResultListener]). Unless the payment was cancelled the cart and voucher are
     * emptied; the stored orders are dropped, as they changed.
     */
    fun sendCreateOrderResultPayload(payload: CreateOrderResultPayload) = launch {
        // On any failure the listener gets an empty list with the error.
        val token = token() ?: return@launch createOrderResultListener?.invoke(emptyList(), ticketingError(TicketingErrorCodes.NotLoggedIn))
        val (orders, error) = shopNetworkProvider.requestCreateOrderResult(payload, token)
        if (error != null) return@launch createOrderResultListener?.invoke(emptyList(), error)
        val tickets = myTicketRepository.convertOrderResultsToMyTickets(orders ?: emptyList())
        // The direct list may be null when it cannot be loaded; the tickets are saved either way.
        myTicketRepository.saveMyTickets(tickets, directProducts().first)
        // Compared as text ignoring case, so "TRUE" also counts as cancelled.
        if (!payload.isCanceled.equals("true", ignoreCase = true)) {
            clearShoppingCart()
            clearVoucher()
        }
        // Cleared even after a cancelled payment, since the shop's orders changed either way.
        ticketPersistences.forEach { it.clear() }
        createOrderResultListener?.invoke(tickets, null)
    }

    /** Orders (or with isCancel cancels) check-in/be-out travel; the client defaults to the shop's. */
    fun sendCreateCiBoOrderPayload(payload: CreateCiBoOrderPayload) = launch {
        val token = token() ?: return@launch createCiBoOrderListener?.invoke(null, ticketingError(TicketingErrorCodes.NotLoggedIn))
        // The shop's own client is used when the payload names none.
        val request = with(payload) { CreateCiBoOrderRequest.Payload(isCancel, payID, subjectId, client ?: shopBackend.client, payPalRequestId) }
        val (response, error) = shopNetworkProvider.requestCreateCiBoOrder(request, token)
        // With no response the listener gets null and the error, which may itself be null.
        createCiBoOrderListener?.invoke(response?.let { CreateCiBoOrderResult("${it.orderId}", it.redirectUrl) }, error)
    }

    /** Asks the shop for the voucher and puts it in the cart: [voucherStatusListener], or [voucherStatusError]. */
    fun validateVoucherCode(code: String) = launch {
        val token = token() ?: return@launch voucherStatusError?.invoke(ticketingError(TicketingErrorCodes.NotLoggedIn))
        val (voucher, error) = shopNetworkProvider.requestVoucherStatus(VoucherStatusRequest.VoucherPayload(code, shopBackend.client), token)
        if (error != null || voucher == null) return@launch voucherStatusError?.invoke(error ?: ticketingError(TicketingErrorCodes.InternalError))
        // Only a voucher the shop confirms replaces the cart's; a failed check keeps the old one.
        shoppingCart.voucher = voucher
        voucherStatusListener?.invoke(voucher)
    }

    fun clearVoucher() {
        shoppingCart.voucher = null
    }

    /** The direct product list, from the cache unless [update]: the allProducts listeners. */
    fun getDirectProducts(update: Boolean) = launch {
        // The result listener gets both cases: an empty list with the error on failure.
        publish(directProducts(update), allProductsListener, allProductsError, allProductsResultListener)
    }

    /** The products of trip results, from the cache unless [update]: the tripResultsProductList listeners. */
    fun getTripResultsProducts(update: Boolean) = launch {
        publish(tripResultsProducts(update), tripResultsProductListListener, tripResultsProductListError, tripResultsProductListResultListener)
    }

    /** The products of the direct list that can be bought outside the app, from the cache unless [update]. */
    suspend fun getExternalProductList(update: Boolean): Pair<List<Product>?, BelteriaError?> =
        cached(Cache.Keys.externalProductList, update) {
            // A blank URL counts as not configured, as it does for the direct list.
            val url = productDirectListUrl?.takeIf { it.isNotBlank() } ?: return@cached null to ticketingError(TicketingErrorCodes.BackendNotConfigured)
            val (products, error) = productListGenerator.generateProductList(url, isExternal = true)
            // Cached under its own key, apart from the unfiltered direct list.
            products?.filter { it.canBePurchasedExternally } to error
        }

    /**
     * Lets the product's tariff validator check it and set up its active child (EFA lookups, and
     * for credit products the shop's orders). The result goes to [productValidationResultListener]
     * or the error to [productValidationErrorListener], and both to [productValidationListener].
     */
    fun validateProduct(product: Product, isDirectPurchase: Boolean) = launch {
        // No validator is not thrown; it becomes NotValidTariff below.
        val validator = validatorFor(product.tariff)
        // A missing login becomes an empty token, so products can still be checked without one.
        val login = tokenOfflineProvider.readLoginParameters() ?: LoginParameters("")
        // setUpActiveChildProduct runs only when validateProduct returns no error; otherwise its
        // error is reported.
        val error = if (validator == null) ticketingError(TicketingErrorCodes.NotValidTariff)
            else validator.validateProduct(product, isDirectPurchase, personalizationBackend, efa, login)
                ?: validator.setUpActiveChildProduct(product, isDirectPurchase, efa, shopBackend, login, shoppingCart)
        val result = ValidationResult(
            product = product,
            isPurchasable = error == null && product.isPurchasable(),
            isInShoppingCart = shoppingCart.hasProduct(product),
            // The cart's check needs the validity of both tickets; without it the product counts as not there.
            isInShoppingCartDuringValidity = runCatching { shoppingCart.hasProductDuringValidity(product) }.getOrDefault(false)
        )
        // Exactly one of the two separate listeners is called; the combined listener always is.
        if (error == null) productValidationResultListener?.invoke(result) else productValidationErrorListener?.invoke(error)
        productValidationListener?.invoke(result, error)
    }

    /** The trip-result product the data form describes, pinned to it: [productDataFormValidationListener]. */
    fun validateProductDataForm(productDataForm: ProductDataForm) = launch {
        val validator = validatorFor(productDataForm.tariff)
            ?: return@launch productDataFormValidationListener?.invoke(null, ticketingError(TicketingErrorCodes.NotValidTariff))
        // Uses the cached trip list, so a form may match a list up to five minutes old.
        val (products, error) = tripResultsProducts()
        if (products == null) return@launch productDataFormValidationListener?.invoke(null, error)
        validator.validateProductDataForm(productDataForm, products, efa, productDataFormValidationListener)
    }

    /** The direct product the data form describes; NotDirectlyPurchasableProduct without one. */
    suspend fun isDirectlyPurchasable(productDataForm: ProductDataForm): Pair<Product?, BelteriaError?> {
        val (products, error) = directProducts()
        if (products == null) return null to error
        // An unknown tariff also yields NotDirectlyPurchasableProduct here, not NotValidTariff.
        return validatorFor(productDataForm.tariff)?.getOriginalProduct(productDataForm, products, true)?.let { it to null }
            ?: (null to ticketingError(TicketingErrorCodes.NotDirectlyPurchasableProduct))
    }

    /** The trip-result product the data form describes; NotMatchingProduct without one. */
    suspend fun isFromTripResultPurchasable(productDataForm: ProductDataForm): Pair<Product?, BelteriaError?> {
        val (products, error) = tripResultsProducts()
        if (products == null) return null to error
        // The false flag selects trip-result matching; an unknown tariff gives NotMatchingProduct.
        return validatorFor(productDataForm.tariff)?.getOriginalProduct(productDataForm, products, false)?.let { it to null }
            ?: (null to ticketingError(TicketingErrorCodes.NotMatchingProduct))
    }

    /** The direct product a credit ticket is used up with, or the error: [productFromCreditListener]. */
    fun getProductFromCredit(creditMyTicket: CreditMyTicket) = launch {
        val validator = validatorFor(creditMyTicket.tariff)
            ?: return@launch productFromCreditListener?.invoke(null, ticketingError(TicketingErrorCodes.NotValidTariff))
        // If the direct list fails to load, the validator gets an empty list instead of the error.
        validator.validateCreditMyTicketForProduct(creditMyTicket, directProducts().first ?: emptyList(), productFromCreditListener)
    }

    /**
     * The user's bought tickets of the query (masks as in ListOrdersV2Request.Payload), with QR
     * codes and descriptions, kept for offline use. Unless [forceReload], stored orders answer
     * where they can. When the shop cannot be asked, the stored tickets come with the error. The
     * shop's orders also go to [purchasedTicketsListener], its error to [purchasedTicketsError].
     */
    suspend fun getPurchasedTicketsV2(
        from: DateTime?,
        to: DateTime?,
        index: Int?,
        maxNumber: Int?,
        timeFilterMask: Int,
        ticketFilterMask: Int,
        forceReload: Boolean
    ): Pair<List<MyTicket>?, BelteriaError?> {
        // Without a login nothing stored is returned either.
        val token = token() ?: return null to ticketingError(TicketingErrorCodes.NotLoggedIn)
        val (orders, error) = shopNetworkProvider.requestPurchasedTicketsV2(from, to, index, maxNumber, timeFilterMask, ticketFilterMask, token, forceReload)
        if (error != null) {
            purchasedTicketsError?.invoke(error)
            // The stored tickets are filtered by from, to and timeFilterMask only; index,
            // maxNumber and ticketFilterMask are not applied.
            return myTicketRepository.getMyTickets(from, to, timeFilterMask) to error
        }
        // The listener gets the shop's raw orders before they become tickets.
        purchasedTicketsListener?.invoke(orders ?: emptyList())
        val tickets = myTicketRepository.convertOrderResultsToMyTickets(orders ?: emptyList())
        // Saving replaces what the offline fallback above returns next time.
        myTicketRepository.saveMyTickets(tickets, directProducts().first)
        return tickets to null
    }

    /** The QR code of a ticket detail, the stored one or else the shop's: [qrCodeListener], or [qrCodeError]. */
    fun requestBarcode(id: Long) = launch {
        // A stored code answers without a login or network; an empty one counts as missing.
        myTicketRepository.getBarcodeForPurchaseId("$id").takeIf { it.isNotEmpty() }?.let { return@launch qrCodeListener?.invoke(it) }
        val token = token() ?: return@launch qrCodeError?.invoke(ticketingError(TicketingErrorCodes.NotLoggedIn))
        val (barcode, error) = shopNetworkProvider.requestQRCode(id, token)
        if (error != null) return@launch qrCodeError?.invoke(error)
        // Empty codes are not stored, so the next call asks the shop again.
        barcode?.takeIf { it.isNotEmpty() }?.let { myTicketRepository.barcodeOfflineProvider.putBarcode("$id", it) }
        qrCodeListener?.invoke(barcode)
    }

    /** Cancels the subscription of the ticket; the stored orders are dropped when the shop did. */
    fun sendCancelSubscriptionRequest(ticketId: String) = launch {
        val token = token() ?: return@launch cancelSubscriptionListener?.invoke(false, ticketingError(TicketingErrorCodes.NotLoggedIn))
        val (success, error) = shopNetworkProvider.requestCancelSubscription(ticketId, token)
        // Stored orders are dropped only when the shop confirms the cancellation.
        if (success) ticketPersistences.forEach { it.clear() }
        cancelSubscriptionListener?.invoke(success, error)
    }

    fun getCiBoTicketDetails(id: String) = launch {
        // No cache: every call asks the shop.
        val token = token() ?: return@launch ciboTicketDetailsListener?.invoke(null, ticketingError(TicketingErrorCodes.NotLoggedIn))
        val (details, error) = shopNetworkProvider.requestCiBoTicketDetails(id, token)
        ciboTicketDetailsListener?.invoke(details, error)
    }

    /** The order's invoice, saved as documents "shop/invoices/<orderId>.pdf"; the file's path. */
    suspend fun downloadPdfInvoice(orderId: Long): Pair<String?, BelteriaError?> {
        val token = token() ?: return null to ticketingError(TicketingErrorCodes.NotLoggedIn)
        val (bytes, error) = shopNetworkProvider.requestInvoice(orderId, token)
        if (error != null || bytes == null) return null to (error ?: ticketingError(TicketingErrorCodes.InternalError))
        // An invoice with the same order id overwrites the earlier file.
        val file = java.io.File(context.resourcesManager.createFileInDocumentsFolder("shop/invoices/$orderId.pdf").path())
        // Creates the shop/invoices folders when they do not exist yet.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return file.path to null
    }

    /** The user's address and active payment method as the shop knows them; cached. */
    suspend fun getCustomerInfo(): Pair<CustomerInfo?, BelteriaError?> {
        // The login is checked before the cache, so a logged-out call gets NotLoggedIn even while
        // data is cached.
        val token = token() ?: return null to ticketingError(TicketingErrorCodes.NotLoggedIn)
        return cached(Cache.Keys.customerInfo) {
            val (response, error) = shopNetworkProvider.requestPaymentInfos(token)
            response?.let { CustomerInfo.fromPaymentInfoResponse(it) } to error
        }
    }

    /** The tariff regions of the net (of one relation where given), for the app to draw. */
    suspend fun getTariffRegionGisObjects(relationId: String, net: String): Pair<GisObjects?, BelteriaError?> {
        val (regions, error) = efaNetworkProvider.requestTariffRegions(relationId, net)
        // A response without regions gives an empty GisObjects, not an error.
        return if (error != null) null to error else GisObjects(regions ?: emptyList()) to null
    }

    /** The direct products the user keeps as favourites on the account, marked so; cached. */
    suspend fun getFavouriteProducts(): Pair<List<Product>?, BelteriaError?> = withAccount({ null to it }) { token, baseUrl ->
        cached(Cache.Keys.favouriteProducts) {
            // An account failure stops here, before the product list is loaded.
            val (tickets, error) = favouriteTickets(token, baseUrl)
            if (tickets == null) return@cached null to error
            val (products, listError) = directProducts()
            // Marked on copies, so the cached direct list is left unmarked.
            products?.filter { product -> tickets.any { it.isTicketOf(product) } }
                ?.map { it.copy(isFavourite = true) } to listError
        }
    }

    /** Keeps the product as a favourite of the user on the account. */
    suspend fun addFavouriteProduct(product: Product, userId: Long): BelteriaError? = withAccount({ it }) { token, baseUrl ->
        Cache.remove(Cache.Keys.favouriteProducts)
        // The cache was dropped first, so the next read asks the server even when this post fails.
        PostPersonalizationTicketRequest(product.toPersonalizationTicket(userId, FAVOURITE)).run(baseUrl, token).error()
    }

    /** Removes the product from the user's favourites on the account. */
    suspend fun deleteFavouriteProduct(product: Product): BelteriaError? = withAccount({ it }) { token, baseUrl ->
        Cache.remove(Cache.Keys.favouriteProducts)
        val (tickets, error) = favouriteTickets(token, baseUrl)
        // Deletes matching tickets in order until one fails; the first error is returned, null
        // when none match or all succeed.
        error ?: tickets!!.filter { it.isTicketOf(product) }
            .firstNotNullOfOrNull { DeletePersonalizationTicketRequest("${it.id}").run(baseUrl, BearerTokenAuth(token)).error() }
    }

    /** The products the user saved on the account to buy elsewhere: [getExternalProductsListener]; cached. */
    fun getSavedExternalProducts() = launch {
        val (tickets, error) = withAccount({ null to it }) { token, baseUrl ->
            cached(Cache.Keys.savedExternalProducts) {
                val result = GetSavedExternalProductsRequest().run(baseUrl, token)
                result.data?.tickets?.map { it.toExternalMyTicket() } to result.error()
            }
        }
        getExternalProductsListener?.invoke(tickets ?: emptyList(), error)
    }

    /** Saves the product on the account to buy elsewhere: [saveExternalProductListener]. */
    fun saveExternalProduct(product: Product, userId: Long) = launch {
        val (ticket, error) = withAccount({ null to it }) { token, baseUrl ->
            Cache.remove(Cache.Keys.savedExternalProducts)
            // Saved with usage SAVED_EXTERNAL, which is what GetSavedExternalProductsRequest
            // returns.
            val result = PostPersonalizationTicketRequest(product.toPersonalizationTicket(userId, SAVED_EXTERNAL)).run(baseUrl, token)
            result.data?.toExternalMyTicket() to result.error()
        }
        saveExternalProductListener?.invoke(ticket, error)
    }

    /** Deletes the saved product whose account ticket has the id: [deleteExternalProductListener]. */
    fun deleteSavedExternalProduct(externalMyTicketId: String) = launch {
        val error = withAccount({ it }) { token, baseUrl ->
            Cache.remove(Cache.Keys.savedExternalProducts)
            // The id is sent as given; the server decides whether it exists.
            DeletePersonalizationTicketRequest(externalMyTicketId).run(baseUrl, BearerTokenAuth(token)).error()
        }
        // The id goes back to the listener even when the delete failed.
        deleteExternalProductListener?.invoke(externalMyTicketId, error)
    }

    /**
     * The user's permits (ticket entitlements) with their tickets: the one with [id], else those of
     * [usage], else all; their documents only with [enableDocument]. Cached until a permit is uploaded.
     */
    suspend fun requestTicketEntitlements(enableDocument: Boolean, usage: Int?, id: String?): Pair<List<TicketEntitlement>?, BelteriaError?> =
        withAccount({ null to it }) { token, baseUrl ->
            cached("${Cache.Prefixes.ticketEntitlements};$usage;$id;$enableDocument") {
                // The OData query always expands Ticket, so each permit comes with its ticket.
                val url = URLBuilder(baseUrl.trimEnd('/') + "/OData/TicketEntitlement").apply {
                    parameters.append("\$expand", "Ticket")
                    (id?.let { "(ID eq $it)" } ?: usage?.let { "(Usage eq $it)" })?.let { parameters.append("\$filter", it) }
                    // Leaving the document out of $select keeps its data out of the response.
                    if (!enableDocument) parameters.append("\$select", "ID,UserID,Annotation,EligibleFrom,EligibleUntil,Created,Ticket,Approved,Usage")
                }.buildString()
                // A single permit by id uses TicketPermissionsRequest; lists use
                // TicketEntitlementRequest.
                if (id != null) TicketPermissionsRequest().run(accessToken = token, url = url).let { it.data?.entitlements to it.error() }
                else TicketEntitlementRequest().run(accessToken = token, url = url).let { it.data?.entitlements to it.error() }
            }
        }

    /** Uploads the image of a permit; the ids the server gave go to [uploadPermitListener]. */
    fun uploadPermit(image: ByteArray) = launch {
        val (ids, error) = withAccount({ null to it }) { token, baseUrl ->
            val result = UploadTicketEntitlementImageRequest(image).run(baseUrl, token)
            // Cleared whether or not the upload succeeded.
            Cache.removeAll(Cache.Prefixes.ticketEntitlements)
            result.data?.uploadId to result.error()
        }
        uploadPermitListener?.invoke(ids ?: emptyList(), error)
    }

    /** Drops every cached list and answer and the stored orders. */
    fun clearCache() {
        // The login is kept; only cached data and stored orders go.
        Cache.clear()
        ticketPersistences.forEach { it.clear() }
    }

    /** Texts come in this language from now on; the product lists, translated when made, are made anew. */
    fun setLanguage(code: String) {
        // A top-level variable, so every TicketManager and parseTranslatedText switch at once.
        selLanguage = code
        // Only the translated lists; customer info and permits stay cached.
        listOf(Cache.Keys.productList, Cache.Keys.tripResultsProductList, Cache.Keys.externalProductList, Cache.Keys.favouriteProducts)
            .forEach { Cache.remove(it) }
    }

    // Nothing here catches exceptions; one thrown by a block ends that call without any listener
    // being called.
    private fun launch(block: suspend () -> Any?) {
        scope.launch { block() }
    }

    private fun token(): String? = tokenOfflineProvider.readLoginParameters()?.accessToken

    // Errors carry only their code; the message is empty.
    private fun ticketingError(code: TicketingErrorCodes) = TicketingError(code.code, "")

    // Case-insensitive, and the last match wins, so a later validator overrides an earlier one for
    // the same tariff.
    private fun validatorFor(tariff: String?): TariffValidator? = getTariffValidators().findLast { it.tariffKey.equals(tariff, true) }

    /** The token and the personalization server's URL for [block]; NotLoggedIn or BackendNotConfigured to [fail]. */
    private inline fun <T> withAccount(fail: (BelteriaError) -> T, block: (token: String, baseUrl: String) -> T): T {
        // The backend is checked before the login, so with neither the error is
        // BackendNotConfigured.
        val baseUrl = personalizationBackend?.baseUrl ?: return fail(ticketingError(TicketingErrorCodes.BackendNotConfigured))
        val token = token() ?: return fail(ticketingError(TicketingErrorCodes.NotLoggedIn))
        return block(token, baseUrl)
    }

    /** The value cached under [key] unless [update], else what [load] gives, cached when there is one. */
    private suspend fun <T : Any> cached(key: String, update: Boolean = false, load: suspend () -> Pair<T?, BelteriaError?>): Pair<T?, BelteriaError?> {
        // With update the cache is not read, but a fresh value is still written.
        if (!update) Cache.get<T>(key)?.let { return it to null }
        val (value, error) = load()
        // Only a value without an error is cached, for five minutes; failures are retried on the
        // next call.
        if (value != null && error == null) Cache.put(key, value, Cache.TTL.fiveMinutes)
        return value to error
    }

    private suspend fun directProducts(update: Boolean = false) = cached(Cache.Keys.productList, update) {
        val url = productDirectListUrl?.takeIf { it.isNotBlank() } ?: return@cached null to ticketingError(TicketingErrorCodes.BackendNotConfigured)
        productListGenerator.generateProductList(url)
    }

    private suspend fun tripResultsProducts(update: Boolean = false) = cached(Cache.Keys.tripResultsProductList, update) {
        val url = productNaListUrl?.takeIf { it.isNotBlank() } ?: return@cached null to ticketingError(TicketingErrorCodes.BackendNotConfigured)
        productListGenerator.generateProductListForTripResults(url)
    }

    /** Hands a product list to the list and result listeners, or its error to the error and result listeners. */
    private fun publish(
        result: Pair<List<Product>?, BelteriaError?>,
        listListener: ((List<Product>) -> Unit)?,
        errorListener: ((BelteriaError) -> Unit)?,
        resultListener: ((List<Product>, BelteriaError?) -> Unit)?
    ) {
        val (products, error) = result
        // A list that comes with an error counts as success here, and the error is not passed on.
        if (products != null) {
            listListener?.invoke(products)
            resultListener?.invoke(products, null)
        } else {
            // A missing list without an error still reports InternalError.
            val cause = error ?: ticketingError(TicketingErrorCodes.InternalError)
            errorListener?.invoke(cause)
            resultListener?.invoke(emptyList(), cause)
        }
    }

    // Not cached; both favourite reading and deleting ask the server each time. The filter is
    // "(Usage eq 0)".
    private suspend fun favouriteTickets(token: String, baseUrl: String) =
        URLBuilder(baseUrl.trimEnd('/') + "/OData/Ticket").apply { parameters.append("\$filter", "(Usage eq $FAVOURITE)") }
            .let { GetFavouriteProductsRequest().run(it.buildString(), null, BearerTokenAuth(token)) }
            .let { result -> result.data?.tickets to result.error() }

    /** Whether the account's ticket is of the product: its key is the product's or a child's efaId ("P1-A" for "P1"). */
    private fun PersonalizationTicket.isTicketOf(product: Product) =
        key?.split("-")?.first() == product.efaId && tariff.equals(product.tariff, true)

    // FAVOURITE and SAVED_EXTERNAL are the usage values the account server stores with each
    // ticket.
    companion object {
        /** The usage of an account ticket that is a favourite product. */
        private const val FAVOURITE = 0

        /** The usage of an account ticket that is a product saved to buy elsewhere. */
        private const val SAVED_EXTERNAL = 2

        /**
         * The text of a blueprint text map in the selected language, else in the fallback
         * language, else the first text given; "" for none.
         */
        fun parseTranslatedText(map: Map<String, String>?): String =
            map?.get(selLanguage) ?: map?.get(fallLanguage) ?: map?.values?.firstOrNull() ?: ""
    }
}
