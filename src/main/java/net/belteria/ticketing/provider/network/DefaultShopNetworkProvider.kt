package net.belteria.ticketing.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.common.http.auth.BearerTokenAuth
import net.belteria.common.http.base.RequestResult
import net.belteria.common.http.data.ByteArrayBelteriaHttpResponse
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.http.shop.CancelSubscriptionRequest
import net.belteria.ticketing.http.shop.CiBoTicketDetails
import net.belteria.ticketing.http.shop.CiBoTicketDetailsRequest
import net.belteria.ticketing.http.shop.CreateCiBoOrderRequest
import net.belteria.ticketing.http.shop.CreateOrderRequest
import net.belteria.ticketing.http.shop.CreateOrderResultRequest
import net.belteria.ticketing.http.shop.InvoiceRequest
import net.belteria.ticketing.http.shop.ListOrdersV2Request
import net.belteria.ticketing.http.shop.PaymentInfoRequest
import net.belteria.ticketing.http.shop.QRCodeRequest
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.http.shop.VoucherStatusRequest
import net.belteria.ticketing.util.TicketCachePersistence
import net.belteria.ticketing.util.TicketFilePersistence

/**
 * The stores of bought orders, shared by every provider of the process (the validators make their
 * own); made on first use, as the file store needs the library's context.
 */
internal val ticketPersistences by lazy { listOf(TicketFilePersistence(), TicketCachePersistence()) }

/**
 * The shop calls of the ticketing library against [shopBackend], each for the user of the access
 * token given. Results come as (value, error); an error is never thrown.
 */
class DefaultShopNetworkProvider(private val shopBackend: ShopBackend) : ShopNetworkProvider() {

    /**
     * Read anew on every call rather than cached.
     */
    private val shopUrl: String
        get() = shopBackend.generateShopUrl()

    /**
     * The user's orders as ListOrdersV2 answers them for the query (see [ListOrdersV2Request.Payload]).
     * The stores are brought up to date first; unless [forceReload], the first store that holds
     * the query answers, else the shop does and the stores keep its answer.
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
    ): Pair<List<OrderResult>?, BelteriaError?> {
        val payload = ListOrdersV2Request.Payload(from, to, index, maxNumber, timeFilterMask, ticketFilterMask)
        // Every store is filled before any is asked, even with forceReload, so a reload still
        // refreshes them.
        ticketPersistences.forEach { it.fill(shopBackend, accessToken) }
        // The first store returning non-null answers and later stores are not asked; an empty list
        // counts as an answer.
        if (!forceReload) ticketPersistences.firstNotNullOfOrNull { it.getOrders(payload) }?.let { return it to null }
        // Runs with the payload built above, so the answer stored below is filed under this same
        // query.
        val result = ListOrdersV2Request(payload).run(shopUrl, accessToken)
        // Read before the error check, but any data that came is dropped when the result has an
        // error.
        val orders = result.data?.listOrdersResults
        result.error()?.let { return null to it }
        // Only an error-free, non-null list is stored; a null list returns (null, null) and leaves
        // the stores as they were.
        if (orders != null) ticketPersistences.forEach { it.setOrders(orders, payload) }
        return orders to null
    }

    override suspend fun requestQRCode(id: Long, accessToken: String): Pair<String?, BelteriaError?> =
        QRCodeRequest(QRCodeRequest.Payload(id)).run(shopUrl, accessToken).pair { it.qrCode }

    /** Orders the items of [payload]; the shop answers with the orders and where to pay them. */
    suspend fun requestCreateOrder(payload: CreateOrderRequest.Payload, accessToken: String): Pair<CreateOrderRequest.Response?, BelteriaError?> =
        CreateOrderRequest(payload).run(shopUrl, accessToken).pair { it }

    /** Hands the payment's outcome to the shop; the orders come back with what it issued. */
    suspend fun requestCreateOrderResult(payload: CreateOrderResultPayload, accessToken: String): Pair<List<OrderResult>?, BelteriaError?> =
        CreateOrderResultRequest(payload).run(shopUrl, accessToken).pair { it.orders ?: emptyList() }

    suspend fun requestCreateCiBoOrder(payload: CreateCiBoOrderRequest.Payload, accessToken: String): Pair<CreateCiBoOrderRequest.Response?, BelteriaError?> =
        CreateCiBoOrderRequest(payload).run(shopUrl, accessToken).pair { it }

    /** Whether the shop cancelled the subscription of the ticket. */
    suspend fun requestCancelSubscription(ticketId: String, accessToken: String): Pair<Boolean, BelteriaError?> =
        CancelSubscriptionRequest(CancelSubscriptionRequest.Payload(ticketId)).run(shopUrl, accessToken).pair { it.success }
            .let { (success, error) -> (success ?: false) to error }

    /** The voucher as the shop knows it; an unknown one comes back as the HTTP status' error. */
    suspend fun requestVoucherStatus(payload: VoucherStatusRequest.VoucherPayload, accessToken: String): Pair<Voucher?, BelteriaError?> =
        VoucherStatusRequest(payload).run(shopBackend.generateVoucherUrl(), accessToken).pair { it }

    suspend fun requestPaymentInfos(accessToken: String): Pair<PaymentInfoRequest.Response?, BelteriaError?> =
        PaymentInfoRequest().run(shopUrl, accessToken).pair { it }

    suspend fun requestCiBoTicketDetails(id: String, accessToken: String): Pair<CiBoTicketDetails?, BelteriaError?> =
        CiBoTicketDetailsRequest(CiBoTicketDetailsRequest.Payload(id)).run(shopUrl, accessToken).pair { it }

    /** The invoice of the order as the PDF bytes the shop sends. */
    suspend fun requestInvoice(orderId: Long, accessToken: String): Pair<ByteArray?, BelteriaError?> {
        val request = InvoiceRequest(orderId)
        // This request type takes the full URL and an auth object, not the base URL and bare token
        // the other calls pass.
        val result = request.run(shopUrl.trimEnd('/') + request.path, null, BearerTokenAuth(accessToken))
        // With no error but a response that is not a byte response, the result is (null, null).
        return result.error()?.let { null to it } ?: ((result.response as? ByteArrayBelteriaHttpResponse)?.bytes to null)
    }

    /** The value the answer gives, or the request's error (HTTP status, no answer, or the shop's Error). */
    private fun <R, T> RequestResult<R>.pair(value: (R) -> T?): Pair<T?, BelteriaError?> =
        error()?.let { null to it } ?: (data?.let(value) to null)
}
