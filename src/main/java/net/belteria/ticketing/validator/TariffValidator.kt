package net.belteria.ticketing.validator

import kotlin.Pair
import net.belteria.common.error.BelteriaError
import net.belteria.efa.model.EFA
import net.belteria.ticketing.Price
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResultTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import kotlinx.serialization.json.JsonObject

/**
 * Base for a tariff's product rules; checkAndAdjustAvailableCredit is shared, the rest is supplied
 * per tariff.
 */
abstract class TariffValidator {

    abstract val tariffKey: String

    abstract suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend? = null,
        efaBackend: EFA? = null,
        loginParameters: LoginParameters
    ): BelteriaError?


    /*
    Match available incoming product in your existing TripResults/ProductList to an incoming ProductDataForm object.
    Return your matching product to the developer or null
     */
    abstract fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product?

    /*
    Here you have to set up your active Childproduct
     */
    abstract suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA? = null,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters,
        shoppingCart: ShoppingCart
    ): BelteriaError?

    /*
    implement your custom directPurchaseListener here to return a product and its corresponding customProductOptions
     */
    abstract suspend fun validateProductDataForm(
        productDataForm: ProductDataForm, originalTripResultsProductList: List<Product>, efa: EFA,
        productFromProductDataFormListener: ((product: Product?, belteriaError: BelteriaError?) -> Unit)?
    )

    /*
    Customize the configurableProductOptions distributed via PersonalizationBackend
    */
    abstract fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject, prefilledProductOptions: Map<String, ProductOption<Any>> = emptyMap(),
        isExternal: Boolean = false,
        areOptionsEnabled: Boolean = true
    ): List<ProductOption<*>>

    /*
    Some products do not require receiving OperatorConfigurableProductOptions from PersonalizationBackend or custom CustomOptions
    has to be used, thus customProductOptions are generated
    */
    abstract fun generateCustomProductOptions(
        blueprintListObject: JsonObject,
        prefilledProductOptions: Map<String, ProductOption<Any>> = emptyMap(),
        isExternal: Boolean,
        areOptionsEnabled: Boolean
    ): List<ProductOption<*>>

    abstract fun validateCreditMyTicketForProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>,
        productFromCreditMyTicket: ((product: Product?, belteriaError: BelteriaError?) -> Unit)?
    )

    abstract suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, BelteriaError?>

    /*  revalidates credit tickets:
  if quota has changed in the mean time, available quota has to be adjusted
  */
    protected open suspend fun checkAndAdjustAvailableCredit(
        product: Product,
        shopBackend: ShopBackend,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart
    ) {
        // Without login parameters no purchased tickets can be fetched, so the product is left
        // unchanged.
        if (loginParameters == null) return
        //get old credit tickets from shop endpoint
        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend)
        // Only the first element of the returned pair is used; a null result means there are no
        // credit tickets to count.
        val myTickets = shopNetworkProvider.requestPurchasedTicketsV2(
            null, null, null, null, 1, 1, loginParameters.accessToken, true
        ).let {
            it?.first
        }

        val offlineQuotaRemaining = mutableMapOf<String, Int>()
        // Empty when neither the product nor its active child has credit restrictions; then every
        // key falls back to the ticket id or efa id.
        var additionalDetailsType = listOf<String>()
        //get restrictions
        //check the fields from the original product
        if (product.creditRestrictions != null) additionalDetailsType =
            product.creditRestrictions!!.fields
        //the restrictions of the active child product take precedence
        product.activeChildProduct!!.let {
            if (it.creditRestrictions != null) {
                additionalDetailsType = it.creditRestrictions!!.fields
            }
        }

        //if no credit tickets are available the list is null
        if (myTickets != null) {
            //take those details/restrictions and fill the offline hashMap with the PurchasedTickets from the shop backend
            val allMyTickets = mutableListOf<OrderResultTicket>()
            myTickets.forEach {
                // ticketDetails + quota
                allMyTickets.addAll(it.tickets)
            }

            for (myTicket in allMyTickets) {
                //exclude storno
                if (myTicket.ticketId == "storno") continue
                // The key starts as the ticket id and is replaced according to the restriction
                // fields, so shop tickets and cart items must be keyed the same way for their
                // quotas to meet.
                var key = myTicket.ticketId!!
                if (additionalDetailsType.contains("Ticket/TicketClass") || additionalDetailsType.contains(
                        "TicketDetail/ProductId"
                    )
                ) {
                    if (additionalDetailsType.contains("Ticket/PriceLevel")) {
                        // With price level the key becomes "class;level", for example "2;B".
                        key = "${myTicket.ticketClass};${myTicket.priceLevel}"
                    } else {
                        key = myTicket.ticketClass!!
                    }
                } else {
                    if (additionalDetailsType.contains("Ticket/Key") && additionalDetailsType.contains(
                            "TicketDetail/AreaNumber"
                        )
                    ) {
                        // Only the first detail's area number is used, for example "T1;2100".
                        key = "${myTicket.ticketId};${myTicket.details!![0].areaNumber!!}"
                    } else {
                        if (additionalDetailsType.contains("TicketDetail/AreaNumber")) {
                            key = myTicket.details!![0].areaNumber!!
                        }
                    }
                }
                // Several purchased tickets with the same key add up: allowed 10, used 4 plus
                // allowed 5, used 5 gives 6.
                val quotaPlusUsed: Int = if (offlineQuotaRemaining.containsKey(key)) {
                    offlineQuotaRemaining[key]!! + (myTicket.allowedQuota!! - myTicket.usedQuota!!)
                } else {
                    myTicket.allowedQuota!! - myTicket.usedQuota!!

                }
                offlineQuotaRemaining[key] = quotaPlusUsed
            }
        }

        //get the current product from the shopping cart to calculate , how much quota is deducted from the blueprint (a return ticket plus the current selected for example)
        //create the key using the details of the original product
        val productId = product.activeChildProduct!!.ticketDetail!!.properties["productID"] ?: ""

        // deduct the credit already taken by shopping cart items
        shoppingCart.getShoppingCartItems().forEach outer@{ shopCartItem ->
            if (shopCartItem.product.totalCredit > 1) {
                var key = shopCartItem.product.activeChildProduct!!.efaId

                if (additionalDetailsType.contains("Ticket/TicketClass") || additionalDetailsType.contains(
                        "TicketDetail/ProductId"
                    )
                ) {

                    if (additionalDetailsType.contains("Ticket/PriceLevel")) {
                        key =
                            "$productId;${
                                shopCartItem.product.activeChildProduct!!.ticketDetail!!.priceLevel
                            }"
                    } else key = productId
                } else {
                    if (additionalDetailsType.contains("Ticket/Key") && additionalDetailsType.contains(
                            "TicketDetail/AreaNumber"
                        )
                    ) {
                        key =
                            "${shopCartItem.product.activeChildProduct!!.efaId};${
                                shopCartItem.product.activeChildProduct!!.areaNumber!!
                            }"
                    } else {
                        if (additionalDetailsType.contains("TicketDetail/AreaNumber")) {
                            key = "${shopCartItem.product.activeChildProduct!!.areaNumber!!}"
                        } else {
                            key =
                                shopCartItem.product.activeChildProduct!!.efaId
                        }
                    }
                }
                // A key that is missing or already at zero is treated as a fresh credit product:
                // the item takes one of its totalCredit, so totalCredit 5 stores 4.
                val quotaCheck = if (offlineQuotaRemaining.containsKey(key)) {
                    offlineQuotaRemaining[key]!!
                } else 0

                if (quotaCheck == 0) {
                    offlineQuotaRemaining[key] = shopCartItem.product.totalCredit - 1
                } else {
                    // Otherwise the cart item uses one unit of the quota already counted, for
                    // example 6 becomes 5.
                    offlineQuotaRemaining[key] = offlineQuotaRemaining[key]!! - 1
                }
            }
        }

        //create the key for the current product accordingly
        val productKeyRealTicket =
            product.activeChildProduct!!.efaId

        val key: String
        // The key follows the same precedence as above: class or product id first, then key with
        // area, then area alone, then the efa id.
        if (additionalDetailsType.contains("Ticket/TicketClass") || additionalDetailsType.contains("TicketDetail/ProductId")) {

            if (additionalDetailsType.contains("Ticket/PriceLevel")) {
                key = "$productId;${product.activeChildProduct!!.ticketDetail!!.priceLevel}"
            } else key = productId

        } else {
            if (additionalDetailsType.contains("Ticket/Key") && additionalDetailsType.contains(
                    "TicketDetail/AreaNumber"
                )
            ) {
                key =
                    "${product.activeChildProduct!!.efaId};${product.activeChildProduct!!.areaNumber!!}"
            } else {
                if (additionalDetailsType.contains("TicketDetail/AreaNumber")) {
                    key = "${product.activeChildProduct!!.areaNumber!!}"
                } else {
                    key = productKeyRealTicket
                }
            }
        }
        //check hashmap for this key and if the quota is > 0
        //if quota in map is > 0 then set remainingQuota to the quota from the hashmap and the price to 0
        if (offlineQuotaRemaining.containsKey(key)) {
            val quota = offlineQuotaRemaining[key]!!
            // A stored quota of zero or below leaves remainingQuota and price as they were.
            if (quota > 0) {
                product.activeChildProduct!!.remainingQuota = quota
                // Remaining quota makes this purchase free.
                product.activeChildProduct!!.price = Price(0.0)
            }
        } else {
            // -1 marks that no quota is known for this key.
            product.activeChildProduct!!.remainingQuota = -1
        }
    }
}
