/*
 * Supplies the VRN variant of TicketManager. The constructor takes three backends, of which only
 * personalizationBackend may be null, plus many optional callback listeners that each default to
 * null, and it forwards every one of them to TicketManager. Four names change on the way:
 * productListListener, productListError and productListResultListener become allProductsListener,
 * allProductsError and allProductsResultListener, and productFromMyTicket becomes
 * productFromMyTicketListener. Callers that use named arguments must use the names declared here,
 * not the base class's. The only behavior this class adds is getTariffValidators.
 * TicketManagerFactory passes only the backends and then sets the two product list URLs.
 */
package net.belteria.ticketing

import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logging
import net.belteria.ticketing.data.shop.CreateCiBoOrderResult
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.CiBoTicketDetails
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.validator.TariffValidator
import net.belteria.ticketing.validator.VRNTariffValidator

/**
 * The logger is named "VRNTicketManager" and is private to this file, so the other manager classes
 * in the package cannot reach it.
 */
private val logger = Logging.logger("VRNTicketManager")

/**
 * VRN-specific implementation of the TicketManager, creating its concrete validators
 */
class VRNTicketManager(
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    personalizationBackend: PersonalizationBackend?,
    productValidationResultListener: ((ValidationResult) -> Unit)? = null,
    productValidationErrorListener: ((BelteriaError) -> Unit)? = null,
    productValidationListener: ((ValidationResult, BelteriaError?) -> Unit)? = null,
    productListListener: ((List<Product>) -> Unit)? = null,
    productListError: ((BelteriaError) -> Unit)? = null,
    productListResultListener: ((List<Product>, BelteriaError?) -> Unit)? = null,
    tripResultsProductListListener: ((List<Product>) -> Unit)? = null,
    tripResultsProductListError: ((BelteriaError) -> Unit)? = null,
    tripResultsProductListResultListener: ((List<Product>, BelteriaError?) -> Unit)? = null,
    createOrderListener: ((CreateOrderRequestResult) -> Unit)? = null,
    createOrderError: ((BelteriaError) -> Unit)? = null,
    purchasedTicketsListener: ((List<OrderResult>) -> Unit)? = null,
    qrCodeListener: ((String?) -> Unit)? = null,
    uploadPermitListener: ((List<Long>, BelteriaError?) -> Unit)? = null,
    purchasedTicketsError: ((BelteriaError) -> Unit)? = null,
    qrCodeError: ((BelteriaError) -> Unit)? = null,
    voucherStatusListener: ((Voucher) -> Unit)? = null,
    voucherStatusError: ((BelteriaError) -> Unit)? = null,
    myTicketsListener: ((List<MyTicket>, BelteriaError?) -> Unit)? = null,
    productDataFormValidationListener: ((Product?, BelteriaError?) -> Unit)? = null,
    productFromCreditListener: ((Product?, BelteriaError?) -> Unit)? = null,
    saveExternalProductListener: ((ExternalMyTicket?, BelteriaError?) -> Unit)? = null,
    deleteExternalProductListener: ((String?, BelteriaError?) -> Unit)? = null,
    getExternalProductsListener: ((List<ExternalMyTicket>, BelteriaError?) -> Unit)? = null,
    productFromMyTicket: ((Product, BelteriaError?) -> Unit)? = null,
    createOrderResultListener: ((List<MyTicket>, BelteriaError?) -> Unit)? = null,
    createCiBoOrderListener: ((CreateCiBoOrderResult?, BelteriaError?) -> Unit)? = null,
    cancelSubscriptionListener: ((Boolean, BelteriaError?) -> Unit)? = null,
    ciboTicketDetailsListener: ((CiBoTicketDetails?, BelteriaError?) -> Unit)? = null
) :
    TicketManager(
        shopBackend = shopBackend,
        efaBackend = efaBackend,
        personalizationBackend = personalizationBackend,
        productValidationResultListener = productValidationResultListener,
        productValidationErrorListener = productValidationErrorListener,
        productValidationListener = productValidationListener,
        // TicketManager names these as RVVTicketManager passes them.
        allProductsListener = productListListener,
        allProductsError = productListError,
        allProductsResultListener = productListResultListener,
        tripResultsProductListListener = tripResultsProductListListener,
        tripResultsProductListError = tripResultsProductListError,
        tripResultsProductListResultListener = tripResultsProductListResultListener,
        createOrderListener = createOrderListener,
        createOrderError = createOrderError,
        purchasedTicketsListener = purchasedTicketsListener,
        purchasedTicketsError = purchasedTicketsError,
        qrCodeListener = qrCodeListener,
        uploadPermitListener = uploadPermitListener,
        qrCodeError = qrCodeError,
        voucherStatusListener = voucherStatusListener,
        voucherStatusError = voucherStatusError,
        myTicketsListener = myTicketsListener,
        productDataFormValidationListener = productDataFormValidationListener,
        productFromCreditListener = productFromCreditListener,
        saveExternalProductListener = saveExternalProductListener,
        deleteExternalProductListener = deleteExternalProductListener,
        getExternalProductsListener = getExternalProductsListener,
        productFromMyTicketListener = productFromMyTicket,
        createOrderResultListener = createOrderResultListener,
        createCiBoOrderListener = createCiBoOrderListener,
        cancelSubscriptionListener = cancelSubscriptionListener,
        ciboTicketDetailsListener = ciboTicketDetailsListener

    ) {
    // A function, as TicketManager declares it, not a stored list, so every call builds a fresh
    // one-element list with a new VRNTariffValidator; keep no state in the validator that must
    // outlive one call.
    override fun getTariffValidators(): List<TariffValidator> = listOf(VRNTariffValidator())
}
