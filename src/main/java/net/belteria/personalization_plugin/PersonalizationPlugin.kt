/*
 * Connects Dart code on a Flutter method channel and event channel to a PersonalizationController
 * through a PersonalizationLibConnector. onMethodCall picks a branch by method name, reads that
 * branch's arguments from a map and forwards them to the connector. Most branches pass the Result
 * to the connector, which answers later, while the rest answer at once with an empty string. The
 * engine callbacks set the context and channels, and the activity callbacks set the activity.
 * "init" then builds the connector. Until then every `?.` call is skipped, and branches that hand
 * over the Result send no reply.
 */
package net.belteria.personalization_plugin

import android.app.Activity
import android.content.Context
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.serialization.InternalSerializationApi
import net.belteria.personalization.PersonalizationController
import net.belteria.personalization.data.MainRequestParameters

/**
 * Marking the class with this opt-in marker passes the kotlinx.serialization internal-API opt-in
 * requirement on to code that uses the class.
 */
@InternalSerializationApi
class PersonalizationPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Channel names must match the strings the Dart side uses exactly, or calls and events never
     * reach this plugin.
     */
    private val methodChannelKey = "belteria.personalization/methodChannel"
    private val eventChannelKey = "belteria.personalization/eventChannel"

    /**
     * Application context set in onAttachedToEngine, so it is ready before any method call, and
     * read by "init" and "getLogsFile".
     */
    private lateinit var context: Context
    /**
     * Set by onAttachedToActivity and onReattachedToActivityForConfigChanges; "init" reads it, so
     * an "init" that arrives before an activity is attached throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    /**
     * Stays null until "init" runs; each "init" replaces it with a new connector and a new
     * controller, and drops the previous one.
     */
    var personalizationLibConnector: PersonalizationLibConnector? = null
    /**
     * Kept here so a sink from onListen that arrives before "init" can still be handed to the
     * connector that "init" creates.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Kept as a field so onDetachedFromEngine can unregister the handler.
     */
    private lateinit var methodChannel: MethodChannel

    override fun onAttachedToEngine(
        @NonNull
        flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        // The DartExecutor itself serves as the messenger here, while the event channel below uses
        // its binaryMessenger property.
        methodChannel = MethodChannel(
            flutterPluginBinding.flutterEngine.dartExecutor,
            methodChannelKey
        )
        methodChannel.setMethodCallHandler(this)

        EventChannel(
            flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger,
            eventChannelKey
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // Stores the sink on the plugin for a later "init" and on the connector, if one
                    // exists; onCancel clears it on both.
                    this@PersonalizationPlugin.eventSink = events
                    personalizationLibConnector?.eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                    personalizationLibConnector?.eventSink = null
                }
            }
        )

        // The application context is used rather than an activity context, so it stays valid
        // across activity restarts.
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Each branch casts call.arguments to a map unchecked; a key whose value has the wrong type,
     * or a required key that is missing, throws inside the branch before any reply is sent.
     */
    override fun onMethodCall(
        @NonNull
        call: MethodCall,
        @NonNull
        result: Result
    ) {

        when (call.method) {
            "init" -> {
                // A missing "isDebugMode" key gives null, and `as Boolean` then throws; for
                // example {"isDebugMode": true} turns console logging on.
                val isDebugMode = (call.arguments as Map<String, Boolean>)["isDebugMode"] as Boolean
                // The logging flag is set before the controller is created, so logging during
                // creation already follows it.
                PersonalizationController.setConsoleLoggingEnabled(isDebugMode)

                // apply assigns the controller to the new connector before it is stored, so no
                // other branch sees a connector without a controller.
                personalizationLibConnector = PersonalizationLibConnector().apply {
                    personalizationController = PersonalizationController.create(context)
                }
                personalizationLibConnector?.activity = activity
                // Passes on a sink that onListen may already have stored; a later onListen hands
                // its sink to the connector itself.
                personalizationLibConnector?.eventSink = eventSink

                // Replies once the connector, activity and sink are wired, so the Dart side can
                // then call the other methods.
                result.success("")
            }

            "setConsoleLoggingEnabled" -> {
                // Same argument rule as in "init", but without building a connector, so it works
                // before "init" has run.
                val isDebugMode = (call.arguments as Map<String, Boolean>)["isDebugMode"] as Boolean
                PersonalizationController.setConsoleLoggingEnabled(isDebugMode)
                result.success("")
            }

            "getLogsFile" -> {
                // Static call on the controller class that needs only the context, so it answers
                // even before "init".
                result.success(PersonalizationController.getLogFilePaths(context))
            }

            "clearCache" -> {
                // When init has not run the call does nothing.
                personalizationLibConnector?.clearCache()
                result.success("")
            }

            "setMainRequestParameters" -> {
                // Expects the parameters as one JSON string; a missing key, or fromJson returning
                // null, throws at the `!!` before a reply is sent.
                val parameters = (call.arguments as Map<String, String>)["parameters"]
                personalizationLibConnector?.setMainRequestParameters(
                    MainRequestParameters.fromJson(parameters!!)!!
                )
                result.success("")
            }

            "getMainRequestParameters" -> {
                // From here on, most branches pass the Result to the connector and leave the reply
                // to it.
                personalizationLibConnector?.getMainRequestParameters(result)
            }

            "createProfile" -> {
                // "provider" is required, because the cast to String throws on null, while
                // "idToken" may be absent or null and is passed on as null.
                val provider = (call.arguments as Map<*, *>)["provider"] as String
                val idToken = (call.arguments as Map<*, *>)["idToken"] as String?
                personalizationLibConnector?.postCreateProfile(
                    provider = provider,
                    idToken = idToken,
                    result = result
                )
            }

            "login" -> {
                // A missing "codeVerifier" becomes an empty string instead of stopping the call.
                val codeVerifier = (call.arguments as Map<String, String>)["codeVerifier"] ?: ""
                // Returns without answering when "code" is missing, which leaves the Dart future
                // pending.
                val authCode = (call.arguments as Map<String, String>)["code"] ?: return

                personalizationLibConnector?.login(authCode, codeVerifier, result)
            }

            "logout" -> {
                personalizationLibConnector?.logout()
                result.success("")
            }

            "getLoginStatus" -> {
                personalizationLibConnector?.getLoginStatus(result)
            }

            "refreshToken" -> {
                personalizationLibConnector?.refreshToken(result)
            }

            "getUserProfile" -> {
                personalizationLibConnector?.requestUserProfile(result)
            }

            "updateUserProfile" -> {
                // Missing keys become empty strings and are still forwarded, so the connector gets
                // "" rather than null.
                val profileDataAsJson = (call.arguments as Map<String, String>)["profileAsJson"] ?: ""
                val userId = (call.arguments as Map<String, String>)["userId"] ?: ""
                personalizationLibConnector?.updateUserProfile(
                    userProfileAsJson = profileDataAsJson,
                    id = userId,
                    result = result
                )
            }

            "deleteUserProfile" -> {
                val name = (call.arguments as Map<String, String>)["name"] ?: ""
                val password = (call.arguments as Map<String, String>)["password"] ?: ""
                personalizationLibConnector?.deleteUserProfile(
                    name = name,
                    password = password,
                    result = result
                )
            }

            "getUserStatus" -> {
                personalizationLibConnector?.requestUserStatus(result)
            }

            "getUserPaymentProvider" -> {
                personalizationLibConnector?.requestUserPaymentProvider(result)
            }

            "getCustomerPaymentInfos" -> {
                personalizationLibConnector?.getCustomerPaymentInfos(result)
            }

            "requestPaymentAgreement" -> {
                // Like "login", a missing "pairingId" returns with no reply to Dart.
                val pairingId = (call.arguments as Map<String, String>)["pairingId"] ?: return
                personalizationLibConnector?.requestPaymentAgreement(
                    pairingId = pairingId,
                    result = result
                )
            }

            "getPaymentData" -> {
                personalizationLibConnector?.requestPaymentData(result)
            }

            "requestUserPaymentUpdate" -> {
                val providerName = (call.arguments as Map<String, String>)["providerName"] ?: ""
                personalizationLibConnector?.requestPaymentUpdate(
                    providerName = providerName,
                    result = result
                )
            }

            "requestUserPaymentConfirmUpdate" -> {
                val providerName = (call.arguments as Map<String, String>)["providerName"] ?: ""
                // Both keys fall back to empty strings independently, so a call may forward one
                // real value and one "".
                val userId = (call.arguments as Map<String, String>)["userId"] ?: ""
                personalizationLibConnector?.requestPaymentConfirmUpdate(
                    providerName = providerName,
                    userId = userId,
                    result = result
                )
            }

            "requestPairingKeys" -> {
                personalizationLibConnector?.requestPairingKeys(result)
            }

            "confirmMarketing" -> {
                // This key starts with a capital letter, unlike most keys here, so Dart must send
                // "MarketingDataAsJson" exactly.
                val marketingDataAsJson = (call.arguments as Map<String, String>)["MarketingDataAsJson"] ?: ""
                personalizationLibConnector?.postConfirmMarketing(marketingDataAsJson,
                    result)
            }

            "changePassword" -> {
                val changePasswordDataAsJson = (call.arguments as Map<String, String>)["changePasswordDataAsJson"] ?: ""
                personalizationLibConnector?.changePassword(changePasswordDataAsJson, result)
            }

            "changeSecurityQuestion" -> {
                // The key spans two lines but is the single string
                // "changeSecurityQuestionParameterAsJson".
                val parameterAsJson = (call.arguments as Map<String, String>)[
                        "changeSecurityQuestionParameterAsJson"] ?: ""
                val userPropertyId = (call.arguments as Map<String, String>)["userPropertyId"] ?: ""
                personalizationLibConnector?.changeSecurityQuestion(
                    parameterAsJson, userPropertyId, result
                )
            }

            "changeUserName" -> {
                val changeUserNameDataAsJson = (call.arguments as Map<String, String>)["changeUserNameDataAsJson"] ?: ""
                personalizationLibConnector?.changeUserName(changeUserNameDataAsJson, result)
            }

            "postCustomerFavourPaymethod" -> {
                // This key and "DeactivationDataAsJson" below are also capitalized and must match
                // the Dart side exactly.
                val favourPaymethodDataAsJson = (call.arguments as Map<String, String>)[
                        "FavourPaymethodDataAsJson"] ?: ""
                personalizationLibConnector?.postCustomerFavourPaymethod(favourPaymethodDataAsJson,
                    result)
            }

            "deactivateUserProfile" -> {
                val deactivationDataAsJson = (call.arguments as Map<String, String>)[
                        "DeactivationDataAsJson"] ?: ""
                personalizationLibConnector?.postCustomerDeactivate(deactivationDataAsJson,
                    result)
            }

            "addBookingOnDemandTrip" -> {
                val tripAsJson = (call.arguments as Map<String, String>)["tripAsJson"] ?: ""
                personalizationLibConnector?.addBookingOnDemandTrip(tripAsJson, result)
            }

            "getBookingOnDemandTrips" -> {
                // The date-time string is forwarded unparsed; a missing key sends "".
                val minDateTime = (call.arguments as Map<String, String>)["minDateTime"] ?: ""
                personalizationLibConnector?.requestBookingOnDemandTrips(minDateTime, result)
            }

            "deleteBookingOnDemandTrip" -> {
                val tripId = (call.arguments as Map<String, String>)["tripId"] ?: ""
                personalizationLibConnector?.deleteBookingOnDemandTrip(tripId, result)
            }

            else -> {
                // A method name not listed above returns without calling the Result, so Dart gets
                // no reply for it.
                return
            }
        }
    }

    override fun onDetachedFromEngine(
        @NonNull
        binding: FlutterPlugin.FlutterPluginBinding
    ) {
        // Only the method call handler is cleared here; the stream handler registered in
        // onAttachedToEngine is not reset.
        methodChannel.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(
        binding: ActivityPluginBinding
    ) {
        // After a configuration change the new activity replaces the old one, both here and on an
        // existing connector, so later calls use the current activity.
        activity = binding.activity
        personalizationLibConnector?.activity = activity
    }

    override fun onAttachedToActivity(
        binding: ActivityPluginBinding
    ) {
        activity = binding.activity
        // When "init" has not run yet, only the field is set, and "init" later copies it to the
        // connector.
        personalizationLibConnector?.activity = activity
    }

    /**
     * Both detach callbacks leave the activity field and the connector's activity unchanged until
     * the next attach call replaces them.
     */
    override fun onDetachedFromActivity() {}
    override fun onDetachedFromActivityForConfigChanges() {}
}
