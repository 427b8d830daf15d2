/*
 * Connects the Dart side of a Flutter app to a native ticketing manager, with named calls and map
 * arguments coming in over a method channel and asynchronous events going back over an event
 * channel. On engine attach the plugin registers both channels and keeps the application context.
 * The "init" call builds a ticket manager through TicketManagerFactory from JSON backend configs,
 * wraps it in a FlutterTicketManager, and hands that wrapper the current activity and event sink.
 * Most later calls forward to the wrapper: some pass the Result so the wrapper replies, and others
 * reply with an empty string right away. Activity and sink changes are also pushed into any
 * existing wrapper, so the wrapper holds the latest ones whichever order they arrive in.
 */
package net.belteria.ticket_plugin

import android.app.Activity
import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.serialization.InternalSerializationApi

import net.belteria.ticketing.TicketManagerFactory
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend

/**
 * This opt-in marker sits on the class itself, so code that uses the plugin has to opt into the
 * same serialization API.
 */
@InternalSerializationApi
class TicketPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * These names must exactly match the channel names the Dart code opens, or its calls find no
     * handler.
     */
    private val methodChannelKey = "belteria.ticketing/ticketingMethods"
    private val eventChannelKey = "belteria.ticketing/ticketingEvents"

    /**
     * Only attach and reattach set this; reading it earlier throws, so "init" needs an activity to
     * be attached first.
     */
    private lateinit var activity: Activity
    /**
     * Set on engine attach; "getLogFilePaths" and "init" read it.
     */
    private lateinit var context: Context

    private lateinit var methodChannel: MethodChannel
    /**
     * Null until Dart starts listening and again after it cancels; it is kept so that a wrapper
     * created later by "init" still gets the live sink.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Null until "init" has run, and every call uses ?. on it. Before then, branches that reply
     * themselves still report success, and branches that leave the reply to the wrapper get no
     * answer.
     */
    var flutterTicketManager: FlutterTicketManager? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // DartExecutor is itself a BinaryMessenger, so passing it here and passing its
        // binaryMessenger below both reach the same engine.
        methodChannel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, methodChannelKey)
        methodChannel.setMethodCallHandler(this)

        EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, eventChannelKey)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    // The manager created at an earlier "init" gets the new sink too, so events
                    // reach Dart when it listens after "init".
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                        this@TicketPlugin.eventSink = events
                        flutterTicketManager?.setEventSink(events)
                    }

                    // Both the plugin and the wrapper drop the sink, so neither keeps the
                    // cancelled stream.
                    override fun onCancel(arguments: Any?) {
                        this@TicketPlugin.eventSink = null
                        flutterTicketManager?.setEventSink(null)
                    }
                },
            )

        // The application context outlives activity recreation, unlike the activity field.
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // When the call carries no map this yields null, and each branch that reads an argument
        // then throws at its !!. Values are cast one by one below, so a missing required value or
        // a wrong type throws in that branch.
        val arguments = call.arguments as? Map<String, Any?>
        when (call.method) {
            "getLogFilePaths" -> {
                // This does not need the wrapper, so it works before "init".
                result.success(TicketManagerFactory.getLogFilePaths(context))
            }
            "setConsoleLoggingEnabled" -> {
                val isDebugMode = arguments!!["isDebugMode"] as Boolean
                TicketManagerFactory.setConsoleLoggingEnabled(isDebugMode)
                result.success("")
            }
            "init" -> {
                // Each backend config arrives as a JSON string, and the parsed results are forced
                // non-null when passed to the factory below.
                val efaBackend = EfaBackend.fromJson(arguments!!["efaBackend"] as String)
                val personalizationBackend = PersonalizationBackend.fromJson(arguments["personalizationBackend"] as String)
                val shopBackend = ShopBackend.fromJson(arguments["shopBackend"] as String)
                val directProductListUrl = arguments["directProductListUrl"] as String
                val fromTripProductListUrl = arguments["fromTripProductListUrl"] as String
                val customerKey = arguments["customerKey"] as String
                val isDebugMode = arguments["isDebugMode"] as Boolean
                // The logging flag is applied before the manager is created.
                TicketManagerFactory.setConsoleLoggingEnabled(isDebugMode)

                // Each "init" creates a new wrapper and replaces the plugin's reference, so later
                // calls and activity or sink updates go only to the newest wrapper.
                val flutterTicketManager = FlutterTicketManager()
                val ticketManager = TicketManagerFactory.create(customerKey, personalizationBackend!!, shopBackend!!, efaBackend!!, directProductListUrl, fromTripProductListUrl, context)
                flutterTicketManager.setTicketManager(ticketManager)

                this.flutterTicketManager = flutterTicketManager

                // This throws if no activity has been attached yet.
                flutterTicketManager.setActivity(activity)
                // The sink may still be null here if Dart is not yet listening; onListen supplies
                // it later.
                flutterTicketManager.setEventSink(eventSink)

                result.success("")
            }
            "login" -> {
                val token = arguments!!["token"] as String
                val validToInSecondsSinceNow = arguments["validToInSecondsSinceNow"] as String
                // Seconds arrive as a decimal string and are turned into milliseconds, so "3600"
                // becomes 3600000. A non-numeric string throws.
                flutterTicketManager?.login(token, validToInSecondsSinceNow.toLong() * 1000)
                result.success("")
            }
            "logout" -> {
                flutterTicketManager?.logout()
                result.success("")
            }
            "getShoppingCart" -> {
                // If the wrapper is null, Dart receives null.
                result.success(flutterTicketManager?.getShoppingCart())
            }
            "addToShoppingCart" -> {
                // The Result is handed over, so the wrapper sends the reply or error itself.
                flutterTicketManager?.addToShoppingCart(
                    arguments!!["product"] as String,
                    result,
                )
            }
            "removeItemFromShoppingCart" -> {
                flutterTicketManager?.removeItemFromShoppingCart(
                    arguments!!["shoppingCartItem"] as String,
                    result,
                )
            }
            "purchaseShoppingCart" -> {
                // The key may be missing or null, and null is passed on as it is.
                val payPalRequestId = arguments!!["payPalRequestId"] as String?
                flutterTicketManager?.purchaseShoppingCart(
                    payPalRequestId,
                )
                result.success("")
            }
            "clearShoppingCart" -> {
                flutterTicketManager?.clearShoppingCart()
                result.success("")
            }
            "downloadPdfInvoice" -> {
                // The id arrives as a decimal string, so "42" becomes 42L.
                flutterTicketManager?.downloadPdfInvoice((arguments!!["id"] as String).toLong(), result)
            }
            "getFavouriteProducts" -> {
                flutterTicketManager?.getFavouriteProducts(result)
            }
            "addFavouriteProduct" -> {
                flutterTicketManager?.addFavouriteProduct(
                    arguments!!["product"] as String,
                    (arguments["userId"] as String?)?.toLong() ?: -1,
                    result,
                )
            }
            "getExternalProducts" -> {
                // The reply is an empty string sent right after the call, and it does not carry
                // the call's outcome.
                flutterTicketManager?.getSavedExternalProducts()
                result.success("")
            }
            "isDirectlyPurchasable" -> {
                val productDataForm = arguments!!["productDataForm"] as String
                flutterTicketManager?.isDirectlyPurchasable(productDataForm, result)
            }
            "externalProductList" -> {
                // The argument key differs from the method name.
                val updateList = arguments!!["updateExternalProductList"] as Boolean
                flutterTicketManager?.getExternalProductList(updateList, result)
            }
            "validateVoucherCode" -> {
                flutterTicketManager?.validateVoucherCode(arguments!!["voucherCode"] as String)
                result.success("")
            }
            "isFromTripResultPurchasable" -> {
                val productDataForm = arguments!!["productDataForm"] as String
                flutterTicketManager?.isFromTripResultPurchasable(productDataForm, result)
            }
            "getProductFromCredit" -> {
                flutterTicketManager?.getProductFromCredit(arguments!!["creditMyTicket"] as String)
                result.success("")
            }
            "tripResultsProducts" -> {
                val updateProductList = arguments!!["updateProductList"] as Boolean
                flutterTicketManager?.getTripResultsProducts(updateProductList)
                result.success("")
            }
            "sendCreateOrderResultPayload" -> {
                flutterTicketManager?.sendCreateOrderResultPayload(arguments!!["createOrderResultPayload"] as String)
                result.success("")
            }
            "directProducts" -> {
                val updateProductList = arguments!!["updateProductList"] as Boolean
                flutterTicketManager?.getDirectProducts(updateProductList)
                result.success("")
            }
            "validateProduct" -> {
                flutterTicketManager?.validateProduct(
                    arguments!!["product"] as String,
                    arguments["isDirectPurchase"] as Boolean,
                )
                result.success("")
            }
            "validateProductDataForm" -> {
                flutterTicketManager?.validateProductDataForm(arguments!!["productDataForm"] as String)
                result.success("")
            }
            "sendCancelSubscriptionRequest" -> {
                flutterTicketManager?.sendCancelSubscriptionRequest(arguments!!["ticketId"] as String)
                result.success("")
            }
            "getPurchasedTicketsV2" -> {
                // The date range, index and maxNumber may be null, but both masks and forceReload
                // must be present. The Int casts throw if the codec delivers a number too large
                // for 32 bits as a Long.
                flutterTicketManager?.getPurchasedTicketsV2(
                    arguments!!["fromDate"] as String?,
                    arguments["toDate"] as String?,
                    arguments["index"] as Int?,
                    arguments["maxNumber"] as Int?,
                    arguments["timeFilterMask"] as Int,
                    arguments["ticketFilterMask"] as Int,
                    arguments["forceReload"] as Boolean,
                    result,
                )
            }
            "clearCache" -> {
                flutterTicketManager?.clearCache()
                result.success("")
            }
            "deleteFavouriteProduct" -> {
                flutterTicketManager?.deleteFavouriteProduct(arguments!!["product"] as String, result)
            }
            "requestTicketBarcode" -> {
                // The codec hands a number that fits 32 bits over as Integer, larger ones as Long.
                flutterTicketManager?.requestBarcode((arguments!!["id"] as Number).toLong())
                result.success("")
            }
            "requestTicketEntitlements" -> {
                // A missing enableDocument defaults to false, while id and usage may stay null.
                // Note that the wrapper takes them in a different order from how they are read.
                val id = arguments!!["id"] as String?
                val usage = arguments["usage"] as Int?
                val enableDocument = arguments["enableDocument"] as Boolean? ?: false
                flutterTicketManager?.requestTicketEntitlements(enableDocument, usage, id, result)
            }
            "setLanguage" -> {
                flutterTicketManager?.setLanguage(arguments!!["languageCode"] as String)
                result.success("")
            }
            "clearVoucher" -> {
                flutterTicketManager?.clearVoucher()
                result.success("")
            }
            "sendCreateCiBoOrderPayload" -> {
                flutterTicketManager?.sendCreateCiBoOrderPayload(arguments!!["createCiBoOrderPayload"] as String)
                result.success("")
            }
            "getCiBoTicketDetails" -> {
                flutterTicketManager?.getCiBoTicketDetails(arguments!!["id"] as String)
                result.success("")
            }
            "deleteExternalProduct" -> {
                flutterTicketManager?.deleteSavedExternalProduct(arguments!!["externalMyTicketId"] as String)
                result.success("")
            }
            "getVersionNumber" -> {
                // This is a constant reply that does not depend on "init".
                result.success("1.2.12")
            }

            "downloadTariffRegionGisObjects" -> {
                // Both relationId and net are required strings.
                flutterTicketManager?.getTariffRegionGisObjects(arguments!!["relationId"] as String, arguments["net"] as String, result)
            }
            "uploadPermit" -> {
                // The standard codec delivers a Dart Uint8List as a ByteArray.
                flutterTicketManager?.uploadPermit(arguments!!["imageByteArray"] as ByteArray)
                result.success("")
            }
            "getCustomerInfo" -> {
                flutterTicketManager?.getCustomerInfo(result)
            }
            "saveExternalProduct" -> {
                flutterTicketManager?.saveExternalProduct(
                    arguments!!["product"] as String,
                    (arguments["userId"] as String?)?.toLong() ?: -1,
                )
                result.success("")
            }
            "removeItemsFromShoppingCart" -> {
                // All the items arrive together as a single string.
                flutterTicketManager?.removeItemsFromShoppingCart(arguments!!["shoppingCartItems"] as String, result)
            }
            else -> {
                // Unknown method names make the Dart caller get a MissingPluginException.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is removed here, and the event channel's stream handler stays
        // registered.
        methodChannel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // If "init" already ran, the wrapper also switches to this activity.
        activity = binding.activity
        flutterTicketManager?.setActivity(activity)
    }

    /**
     * Nothing is cleared here, so the plugin and the wrapper keep the last activity until the next
     * attach.
     */
    override fun onDetachedFromActivity() {
    }

    // The recreated activity replaces the old one on the plugin and on the manager, if it exists.
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        flutterTicketManager?.setActivity(activity)
    }

    /**
     * The old activity stays in place until onReattachedToActivityForConfigChanges replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }
}
