/*
 * Sets up a ticket manager that hands its shop, EFA and personalization backends and up to
 * thirty-one optional callbacks to TicketManager, and adds one tariff rule set. The constructor
 * only forwards these values; its one override returns the list of tariff validators. Callers pick
 * which results they want by passing callbacks, and any callback they leave out is passed to the
 * parent as null. RVVTariffValidator is the only validator this subclass returns.
 */
package net.belteria.ticketing

import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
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
import net.belteria.ticketing.validator.RVVTariffValidator
import net.belteria.ticketing.validator.TariffValidator

/**
 * The logger is private to this file and is tagged "RVVTicketManager", so its output can be told
 * apart from other loggers created with Logging.logger.
 */
private val logger: Logger = Logging.logger("RVVTicketManager")

/**
 * Every parameter is passed on by name, so the order here need not match the parent's order;
 * purchasedTicketsError and qrCodeListener, for example, come in a different order than in the
 * parent call. Four names differ from the parent: productListListener, productListError and
 * productListResultListener become allProductsListener, allProductsError and
 * allProductsResultListener, and productFromMyTicket becomes productFromMyTicketListener. A rename
 * on either side has to be matched in this mapping. Otherwise the value goes to the wrong
 * argument, or the code does not compile. Callers cannot read the callbacks back through this
 * class, because none of them is declared as a property here.
 */
internal class RVVTicketManager(
    shopBackend: ShopBackend,
    efaBackend: EfaBackend,
    personalizationBackend: PersonalizationBackend,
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
    // Nullable as in TicketManager, which passes on the validator's (null, error).
    productDataFormValidationListener: ((Product?, BelteriaError?) -> Unit)? = null,
    productFromCreditListener: ((Product?, BelteriaError?) -> Unit)? = null,
    saveExternalProductListener: ((ExternalMyTicket?, BelteriaError?) -> Unit)? = null,
    // Nullable as in TicketManager and the converter that Dart's answer is built with.
    deleteExternalProductListener: ((String?, BelteriaError?) -> Unit)? = null,
    getExternalProductsListener: ((List<ExternalMyTicket>, BelteriaError?) -> Unit)? = null,
    productFromMyTicket: ((Product, BelteriaError?) -> Unit)? = null,
    createOrderResultListener: ((List<MyTicket>, BelteriaError?) -> Unit)? = null,
    createCiBoOrderListener: ((CreateCiBoOrderResult?, BelteriaError?) -> Unit)? = null,
    cancelSubscriptionListener: ((Boolean, BelteriaError?) -> Unit)? = null,
    ciboTicketDetailsListener: ((CiBoTicketDetails?, BelteriaError?) -> Unit)? = null
) : TicketManager(
    shopBackend = shopBackend,
    efaBackend = efaBackend,
    personalizationBackend = personalizationBackend,
    productValidationResultListener = productValidationResultListener,
    productValidationErrorListener = productValidationErrorListener,
    productValidationListener = productValidationListener,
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

    // Each call builds a new one-element list that holds a new RVVTariffValidator. No validator
    // instance is kept or shared between calls. To add another tariff rule set, add it to this
    // list; the list's order is the order in which the validators are listed.
    override fun getTariffValidators(): List<TariffValidator> {
        return listOf(RVVTariffValidator())
    }

}
