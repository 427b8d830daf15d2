/*
 * Turns ticketing results into JSON text messages and reads ticketing payloads back from JSON.
 * Most convert functions fill an org.json object with an optional error under BELTERIA_ERROR and a
 * result under a fixed key, then hand its text to createJsonPackage, which wraps it as the string
 * value of "data" beside a "type" taken from the constants. Results are encoded either by
 * kotlinx.serialization through the shared json instance or by each model's own toJson. The
 * convertJsonTo functions go the other way through the same json instance. The ErrorCombo
 * functions stop before wrapping and return the bare JSONObject.
 */
package net.belteria.ticket_plugin

import java.text.SimpleDateFormat

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.serializer

import net.belteria.common.error.CommonError
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.ticketing.Product
import net.belteria.ticketing.ValidationResult
import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.data.GisObjects
import net.belteria.ticketing.data.personalization.TicketEntitlement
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
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.http.shop.CiBoTicketDetails

import org.json.JSONObject

/**
 * Helper functions for the conversion of JSON data
 */
class JsonConverter {
    /**
     * Everything is reached through the companion, so no JsonConverter instance is needed; the
     * only state is messageModule and json, which are set once and then only read.
     */
    companion object {

        /**
         * These constants play two roles: some are the "type" of a createJsonPackage envelope,
         * such as VOUCHER_STATUS_RESULT or SHOPPING_CART, and others are keys inside the data
         * object, such as BELTERIA_ERROR, PRODUCT_LIST or MY_TICKETS. Receivers match on the text,
         * so changing a value changes the message format.
         */
        const val BELTERIA_ERROR = "BELTERIA_ERROR"
        const val VOUCHER_STATUS_RESULT = "VOUCHER_STATUS_RESULT"
        const val VOUCHER_STATUS_ERROR = "VOUCHER_STATUS_ERROR"
        const val ORDER_RESULT = "ORDER_RESULT"
        const val ORDER_RESULT_ERROR = "ORDER_RESULT_ERROR"
        const val SHOPPING_CART = "SHOPPING_CART"
        const val PRODUCT_LIST = "PRODUCT_LIST"
        const val TRIP_RESULTS_PRODUCT_LIST = "TRIP_RESULTS_PRODUCT_LIST"
        const val PRODUCT_LIST_RESULT = "PRODUCT_LIST_RESULT"
        const val TRIP_RESULTS_PRODUCT_LIST_RESULT = "TRIP_RESULTS_PRODUCT_LIST_RESULT"
        const val PRODUCT_LIST_ERROR = "PRODUCT_LIST_ERROR"
        const val TRIP_RESULTS_PRODUCT_LIST_ERROR = "TRIP_RESULTS_PRODUCT_LIST_ERROR"
        const val VALIDATION_RESULT = "VALIDATION_RESULT"
        const val VALIDATION_RESULT_COMBINED = "VALIDATION_RESULT_COMBINED"
        const val CREATE_ORDER_REQUEST_RESULT = "CREATE_ORDER_REQUEST_RESULT"

        /**
         * Keys written by the ErrorCombo functions below, next to BELTERIA_ERROR.
         */
        const val PRODUCT = "PRODUCT"
        const val INVOICE = "INVOICE"
        const val GIS_OBJECTS = "GIS_OBJECTS"
        const val CUSTOMER_INFO = "CUSTOMER_INFO"

        const val VALIDATE_PRODUCT_FROM_TRIP_RESULT = "VALIDATE_PRODUCT_FROM_TRIP_RESULT"
        const val PRODUCT_FROM_CREDIT = "PRODUCT_FROM_CREDIT"

        const val TICKET_BARCODE_ERROR = "TICKET_BARCODE_ERROR"
        const val TICKET_BARCODE_RESULT = "TICKET_BARCODE_RESULT"

        const val UPLOAD_PERMIT_RESULT_LIST = "UPLOAD_PERMIT_RESULT_LIST"
        const val UPLOAD_PERMIT_RESULT = "UPLOAD_PERMIT_RESULT"

        const val MY_TICKETS = "MY_TICKETS"
        const val MY_TICKETS_RESULT = "MY_TICKETS_RESULT"

        const val CREATE_ORDER_RESULT_REQUEST_RESULT = "CREATE_ORDER_RESULT_REQUEST_RESULT"

        const val CREATE_CIBO_ORDER_REQUEST_RESULT = "CREATE_CIBO_ORDER_REQUEST_RESULT"
        const val RESULT = "RESULT"
        const val EXTERNAL_MY_TICKET = "EXTERNAL_MY_TICKET"
        const val GET_EXTERNAL_PRODUCTS_RESULT = "GET_EXTERNAL_PRODUCTS_RESULT"
        const val EXTERNAL_MY_TICKET_LIST = "EXTERNAL_MY_TICKET_LIST"
        const val CANCEL_SUBSCRIPTION_REQUEST_RESULT =
            "CANCEL_SUBSCRIPTION_REQUEST_RESULT"
        const val SUCCESS = "SUCCESS"
        const val GET_CIBO_TICKET_DETAIL = "GET_CIBO_TICKET_DETAIL"
        const val CIBO_TICKET_DETAIL = "CIBO_TICKET_DETAIL"
        const val SAVE_EXTERNAL_PRODUCT_RESULT = "SAVE_EXTERNAL_PRODUCT_RESULT"
        const val DELETE_EXTERNAL_PRODUCT_RESPONSE = "DELETE_EXTERNAL_PRODUCT_RESPONSE"
        const val DELETE_EXTERNAL_PRODUCT_RESULT =  "DELETE_EXTERNAL_PRODUCT_RESULT"
        const val ERROR = "ERROR"


        /**
         * BelteriaError is polymorphic, so decoding or encoding it through json needs its concrete
         * subclasses registered here. A BelteriaError subclass that is not listed cannot be handled
         * by json.
         */
        internal val messageModule = SerializersModule {
            polymorphic(BelteriaError::class) {
                subclass(TicketingError::class, serializer())
                subclass(CommonError::class, serializer())
            }
        }

        /**
         * Built by JsonConverterCompanionJsonClosure, with the settings of the ticketing parsers:
         * isLenient accepts loosely formatted input such as unquoted keys and strings.
         * ignoreUnknownKeys lets incoming payloads carry fields that the target classes do not
         * declare, without failing. Defaults are written and options go as [name, object] arrays,
         * so products and carts read back what Product.toJson and ShoppingCart.toJson write.
         */
        private val json = Json(builderAction = JsonConverterCompanionJsonClosure)

        /**
         * BELTERIA_ERROR is added only when an error is given. The product list key is always
         * present, so a caller may send both an error and a list.
         */
        fun convertProductListResultToJson(
            products: List<Product>?,
            belteriaError: BelteriaError?,
            isTripResultsProductList: Boolean = false
        ): String {
            val responseList = JSONObject()
            belteriaError?.let {
                responseList.put(BELTERIA_ERROR, it.toJson())
            }

            // The list value is always a string holding JSON array text, not a nested array: "[]"
            // when products is null, otherwise the encodeToString output. An empty list also
            // encodes to "[]", so a receiver cannot tell a null list from an empty one.
            val productListResponse = "[]"
            val listKey = if (isTripResultsProductList) TRIP_RESULTS_PRODUCT_LIST else PRODUCT_LIST

            products?.let { productList ->
                responseList.put(listKey, json.encodeToString(productList))
            } ?: run {
                responseList.put(listKey, productListResponse)
            }

            // The flag chooses key and type together: true gives TRIP_RESULTS_PRODUCT_LIST inside
            // a TRIP_RESULTS_PRODUCT_LIST_RESULT envelope, false gives PRODUCT_LIST inside
            // PRODUCT_LIST_RESULT.
            val resultType = if (isTripResultsProductList) TRIP_RESULTS_PRODUCT_LIST_RESULT else PRODUCT_LIST_RESULT

            return createJsonPackage(resultType, responseList.toString())
        }

        /**
         * The voucher's serialized text becomes "data" directly, with no inner object and no error
         * slot; an error has to be sent as a separate message.
         */
        fun convertVoucher(voucher: Voucher): String {
            return createJsonPackage(
                VOUCHER_STATUS_RESULT, json.encodeToString(voucher)
            )
        }

        fun convertValidationResultToJson(validationResult: ValidationResult): String {
            return createJsonPackage(
                VALIDATION_RESULT,
                json.encodeToString(validationResult)
            )
        }

        /**
         * Unlike convertValidationResultToJson, the result goes through ValidationResult.toJson
         * rather than the shared json, and both parts are optional. With both null the data is the
         * text "{}".
         */
        fun convertCombinedValidationResultToJson(
            validationResult: ValidationResult?,
            belteriaError: BelteriaError?
        ): String {
            val responseObject = JSONObject()
            belteriaError?.let {
                responseObject.put(BELTERIA_ERROR, it.toJson())
            }

            validationResult?.let {
                responseObject.put(VALIDATION_RESULT, it.toJson())
            }

            return createJsonPackage(
                VALIDATION_RESULT_COMBINED,
                responseObject.toString()
            )
        }

        fun convertCreateOrderRequestResult(
            response: CreateOrderRequestResult
        ): String {
            return createJsonPackage(
                CREATE_ORDER_REQUEST_RESULT,
                json.encodeToString(response)
            )
        }

        /**
         * Since createJsonPackage takes a String, BelteriaError.toJson yields text. The caller
         * picks the envelope type, and the error text is the whole data, without a BELTERIA_ERROR
         * key around it.
         */
        fun convertTicketingErrorToJson(
            error: BelteriaError,
            type: String
        ): String {
            return createJsonPackage(type, error.toJson())
        }

        fun convertOrdersListResult(
            response: List<OrderResult>
        ): String {
            // The empty shortcut produces the same "[]" that encoding an empty list would, so both
            // branches give equal text for that case.
            val listAsJsonString =
                if (response.isEmpty()) {
                    "[]"
                } else {
                    json.encodeToString(response)
                }


            return createJsonPackage(
                ORDER_RESULT, listAsJsonString
            )
        }

        /**
         * Same shape as the product list result: an optional error plus a list key that is always
         * present as a string of JSON array text.
         */
        fun convertUploadPermitResultList(
            response: List<Long>,
            belteriaError: BelteriaError?
        ): String {

            val responseList = JSONObject()
            belteriaError?.let {
                responseList.put(BELTERIA_ERROR, it.toJson())
            }

            if (response.isNotEmpty()) {
                responseList.put(
                    UPLOAD_PERMIT_RESULT_LIST, json.encodeToString(response)
                )
            } else {
                responseList.put(
                    UPLOAD_PERMIT_RESULT_LIST,
                    "[]"
                )
            }

            return createJsonPackage(
                UPLOAD_PERMIT_RESULT, responseList.toString()
            )
        }

        fun convertShoppingCart(
            shoppingCart: ShoppingCart
        ): String {
            return createJsonPackage(
                SHOPPING_CART, json.encodeToString(shoppingCart)
            )
        }

        /**
         * The decode functions throw SerializationException on malformed text or a missing
         * required field; unknown keys and loose formatting are tolerated by the json settings.
         */
        fun convertJsonToProduct(jsonString: String): Product {
            return json.decodeFromString(Product.serializer(), jsonString)
        }

        fun convertJsonToCreateOrderResultPayload(jsonString: String): CreateOrderResultPayload {
            return json.decodeFromString(CreateOrderResultPayload.serializer(), jsonString)
        }

        fun convertJsonToCreateCiBoOrderPayload(jsonString: String): CreateCiBoOrderPayload {
            return json.decodeFromString(CreateCiBoOrderPayload.serializer(), jsonString)
        }

        fun convertJsonToProductDataForm(jsonString: String): DefaultProductDataForm {
            return json.decodeFromString(DefaultProductDataForm.serializer(), jsonString)
        }

        fun convertJsonToShoppingCartItem(jsonString: String): ShoppingCartItem {
            return json.decodeFromString(ShoppingCartItem.serializer(), jsonString)
        }
        /**
         * Parses once into a JsonElement and decodes element by element. A top-level value that is
         * not an array throws. One bad element throws and nothing is returned. "[]" gives an empty
         * list.
         */
        fun convertJsonToShoppingCartItemArray(jsonString: String): List<ShoppingCartItem> {
            val returnList = mutableListOf<ShoppingCartItem>()
            json.parseToJsonElement(jsonString).jsonArray.forEach {
                returnList.add(
                    json.decodeFromJsonElement(ShoppingCartItem.serializer(), it)
                )
            }
            return returnList
        }

        fun convertJsonToCreditMyTicket(creditMyTicket: String): CreditMyTicket {
            return json.decodeFromString(CreditMyTicket.serializer(), creditMyTicket)
        }

        /**
         * With a list, MY_TICKETS holds the collection of each ticket's toJson result. With null
         * it holds the plain text "[]" instead, so the kind of value under MY_TICKETS differs
         * between the two cases.
         */
        fun convertMyTicketResult(
            myTickets: List<MyTicket>?,
            belteriaError: BelteriaError?
        ): String {

            val responseJson = JSONObject()

            belteriaError?.let {
                responseJson.put(BELTERIA_ERROR, it.toJson())
            }

            val productListResponse = "[]"

            myTickets?.let { myTicketList ->
                responseJson.put(MY_TICKETS, myTicketList.map { it.toJson() })
            } ?: run {
                responseJson.put(MY_TICKETS, productListResponse)
            }

            return createJsonPackage(MY_TICKETS_RESULT, responseJson.toString())
        }

        /**
         * The ticket list is not nullable, so MY_TICKETS is always written; an empty list gives an
         * empty collection rather than the "[]" text used in convertMyTicketResult.
         */
        fun convertCreateOrderResult(
            myTickets: List<MyTicket>,
            belteriaError: BelteriaError?
        ): String {
            val responseJson = JSONObject()

            belteriaError?.let {
                responseJson.put(BELTERIA_ERROR, it.toJson())
            }

            responseJson.put(MY_TICKETS, myTickets.map { it.toJson() })

            return createJsonPackage(CREATE_ORDER_RESULT_REQUEST_RESULT, responseJson.toString())
        }

        /**
         * Either key may be missing; with both arguments null the data is "{}".
         */
        fun convertCreateCiBoOrder(
            result: CreateCiBoOrderResult?,
            belteriaError: BelteriaError?
        ) : String {
            val responseJson = JSONObject()
            belteriaError?.let {
                responseJson.put(BELTERIA_ERROR, it.toJson())
            }
            result?.let {
                responseJson.put(RESULT, it.toJson())
            }
            return createJsonPackage(CREATE_CIBO_ORDER_REQUEST_RESULT, responseJson.toString())
        }

        fun convertCancelSubscription(
            success: Boolean,
            belteriaError: BelteriaError?
        ): String {
            val responseJson = JSONObject()
            belteriaError?.let {
                responseJson.put(BELTERIA_ERROR, it.toJson())
            }
            // SUCCESS is always written, even when an error is present, so the receiver has to
            // check BELTERIA_ERROR as well as the flag.
            responseJson.put(SUCCESS, success)
            return createJsonPackage(CANCEL_SUBSCRIPTION_REQUEST_RESULT, responseJson.toString())
        }

        /**
         * Follows convertMyTicketResult: a mapped collection for a list, the text "[]" for null,
         * under EXTERNAL_MY_TICKET_LIST.
         */
        fun convertGetExternalProductsResult(
            myTickets: List<ExternalMyTicket>?,
            belteriaError: BelteriaError?
        ) : String {
            val responseJson = JSONObject()
            belteriaError?.let {
                responseJson.put(BELTERIA_ERROR, it.toJson())
            }
            val productListResponse = "[]"
            myTickets?.let { myTicketList ->
                responseJson.put(EXTERNAL_MY_TICKET_LIST, myTicketList.map { it.toJson() })
            } ?: run {
                responseJson.put(EXTERNAL_MY_TICKET_LIST, productListResponse)
            }

            return createJsonPackage(GET_EXTERNAL_PRODUCTS_RESULT, responseJson.toString())
        }

        /**
         * EXTERNAL_MY_TICKET is written only for a non-null ticket, so an error-only result has
         * just BELTERIA_ERROR.
         */
        fun convertSaveExternalProductResult(
            externalMyTicket: ExternalMyTicket?,
            belteriaError: BelteriaError?
        ): String {
            val responseJson = JSONObject()
            belteriaError?.let {
                responseJson.put(BELTERIA_ERROR, it.toJson())
            }
            externalMyTicket?.let {
                responseJson.put(EXTERNAL_MY_TICKET, externalMyTicket.toJson())
            }
            return createJsonPackage(SAVE_EXTERNAL_PRODUCT_RESULT, responseJson.toString())
        }

        fun convertDeleteExternalProductResult(
            deleteResponse: String?,
            belteriaError: BelteriaError?
        ): String {
            val responseJson = JSONObject()
            belteriaError?.let {
                responseJson.put(BELTERIA_ERROR, it.toJson())
            }
            // With org.json, putting a null value removes the key instead of storing null, so a
            // null deleteResponse leaves DELETE_EXTERNAL_PRODUCT_RESPONSE out, and with no error
            // the data is "{}".
            responseJson.put(DELETE_EXTERNAL_PRODUCT_RESPONSE, deleteResponse)
            return createJsonPackage(DELETE_EXTERNAL_PRODUCT_RESULT, responseJson.toString())
        }

        /**
         * This function and convertProductFromCreditResult build the same data through
         * convertProductErrorCombo; only the envelope type differs.
         */
        fun convertValidateProductFormResult(
            product: Product?,
            belteriaError: BelteriaError?
        ): String {
            return createJsonPackage(
                VALIDATE_PRODUCT_FROM_TRIP_RESULT,
                convertProductErrorCombo(
                    product,
                    belteriaError
                ).toString()
            )
        }

        fun convertProductFromCreditResult(
            product: Product?,
            belteriaError: BelteriaError?
        ): String {
            return createJsonPackage(
                PRODUCT_FROM_CREDIT,
                convertProductErrorCombo(
                    product,
                    belteriaError
                ).toString()
            )
        }

        fun convertCiBoTicketDetails(
            ticketDetail: CiBoTicketDetails?,
            belteriaError: BelteriaError?
        ): String {
            val responseJson = JSONObject()
            belteriaError?.let {
                responseJson.put(BELTERIA_ERROR, it.toJson())
            }
            ticketDetail?.let {
                responseJson.put(CIBO_TICKET_DETAIL, it.toJson())
            }
            return createJsonPackage(GET_CIBO_TICKET_DETAIL, responseJson.toString())
        }

        /**
         * PRODUCT and BELTERIA_ERROR are each written only when given. With both null the result
         * is an empty object, and with both set the receiver gets a product and an error side by
         * side.
         */
        fun convertProductErrorCombo(
            product: Product?,
            belteriaError: BelteriaError?
        ): JSONObject {
            val responseObj = JSONObject()
            belteriaError?.let {
                responseObj.put(BELTERIA_ERROR, it.toJson())
            }
            product?.let {
                responseObj.put(PRODUCT, it.toJson())
            }
            return responseObj
        }

        /**
         * Builds the same object as the inner part of convertProductListResultToJson with the flag
         * false, but returns it unwrapped so the caller can embed it or choose its own envelope.
         */
        fun convertProductListErrorCombo(
            products: List<Product>?,
            belteriaError: BelteriaError?,
        ): JSONObject {
            val responseList = JSONObject()
            belteriaError?.let {
                responseList.put(BELTERIA_ERROR, it.toJson())
            }
            val productListResponse = "[]"
            products?.let { productList ->
                responseList.put(PRODUCT_LIST, json.encodeToString(productList))
            } ?: run {
                responseList.put(PRODUCT_LIST, productListResponse)
            }
            return responseList
        }

        /**
         * The invoice string is stored as given, without parsing, so whatever format it has
         * reaches the receiver unchanged.
         */
        fun convertInvoiceErrorCombo(
            invoice: String?,
            belteriaError: BelteriaError?
        ): JSONObject {
            val invoiceErrorCombo = JSONObject()
            belteriaError?.let {
                invoiceErrorCombo.put(BELTERIA_ERROR, belteriaError.toJson())
            }

            invoice?.let {
                invoiceErrorCombo.put(INVOICE, invoice)
            }

            return invoiceErrorCombo
        }

        /**
         * GIS_OBJECTS holds the result of GisObjects.toJson, and is left out for null.
         */
        fun convertGisObjectsErrorCombo(
            gisObjects: GisObjects?,
            belteriaError: BelteriaError?
        ): JSONObject {
            val gisObjectsErrorCombo = JSONObject()
            belteriaError?.let {
                gisObjectsErrorCombo.put(BELTERIA_ERROR, belteriaError.toJson())
            }

            gisObjects?.let {
                gisObjectsErrorCombo.put(GIS_OBJECTS, gisObjects.toJson())
            }
            return gisObjectsErrorCombo
        }

        /**
         * Same optional-key pattern, with CUSTOMER_INFO built by CustomerInfo.toJson.
         */
        fun convertCustomerInfoErrorCombo(
            customerInfo: CustomerInfo?,
            belteriaError: BelteriaError?
        ): JSONObject {
            val customerInfoCombo = JSONObject()
            belteriaError?.let {
                customerInfoCombo.put(BELTERIA_ERROR, it.toJson())
            }
            customerInfo?.let {
                customerInfoCombo.put(CUSTOMER_INFO, it.toJson())
            }
            return customerInfoCombo
        }

        /**
         * Builds the envelope for every convert function except the ErrorCombo functions and
         * convertTicketEntitlementResultToJson. dataJson is stored as a string, not parsed, so the
         * inner JSON arrives escaped and receivers must parse twice. For example, type
         * SHOPPING_CART with data {"a":1} gives {"type":"SHOPPING_CART","data":"{\"a\":1}"}.
         */
        fun createJsonPackage(
            type: String? = null,
            dataJson: String
        ): String {
            val datapackage = JSONObject()
            // With the default null type the envelope has only "data".
            type?.let {
                datapackage.put("type", it)
            }

            datapackage.put("data", dataJson)

            return datapackage.toString()
        }

        /**
         * This result does not go through createJsonPackage, so it has no "type" key. "data" and
         * BELTERIA_ERROR sit side by side at the top level, and either one is absent when its
         * argument is null.
         */
        fun convertTicketEntitlementResultToJson(
            ticketEntitlements: List<TicketEntitlement>?,
            error: BelteriaError?
        ): String {
            // The list is encoded with the library's default Json instance, not the private json,
            // so the settings and messageModule described above do not apply here.
            val jsonObject = JSONObject()
            ticketEntitlements?.let { entitlements ->
                jsonObject.put("data", Json.encodeToString(entitlements))
            }
            error?.let { belteriaError ->
                jsonObject.put(BELTERIA_ERROR, belteriaError.toJson())
            }
            return jsonObject.toString()
        }

        /**
         * A new SimpleDateFormat is made on each call, so no formatter instance is shared between
         * threads. The pattern has no seconds or zone, and the text is read in the JVM's default
         * time zone.
         */
        fun convertDateTimeStringToBelteriaDateTime(dateString: String): DateTime {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
            // parse throws ParseException when the start of the text does not match the pattern.
            // Text after the minutes, such as seconds, is ignored. The formatter is lenient by
            // default, so out-of-range fields roll over rather than fail.
            val date = sdf.parse(dateString)
            return DateTime(date)
        }
    }
}
