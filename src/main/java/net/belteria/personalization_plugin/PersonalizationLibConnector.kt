/*
 * Bridges Flutter method-channel calls to a PersonalizationManager. Each method passes the Dart
 * call's arguments to the manager, either directly or from a GlobalScope coroutine. It converts
 * the returned pair, or triple for login, through JsonConverterHelper and answers with
 * result.success on the activity's UI thread. Failures travel inside that JSON as the second
 * element, as the parse-failure branches build it, never through result.error. The three fields
 * are shared by every call and must be set beforehand: with no controller the converters get
 * nulls, and with no activity the Dart call is never answered.
 */
package net.belteria.personalization_plugin

import android.app.Activity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.interfaces.PersonalizationManager

/**
 * Fields are read when each step runs, not when a method is entered. A coroutine therefore uses
 * whatever activity is set once its network call returns. Replacing the controller or activity
 * affects in-flight calls that have not reached that point.
 */
class PersonalizationLibConnector {

    /**
     * central [EventChannel.EventSink]
     */
    var eventSink: EventChannel.EventSink? = null

    /**
     * central [Activity]
     */
    var activity: Activity? = null

    /**
     * central [PersonalizationManager]
     */
    var personalizationController: PersonalizationManager? = null

    /**
     * Synchronous pass-through with nothing to answer; it is a silent no-op while
     * personalizationController is null.
     */
    fun setMainRequestParameters(parameters: MainRequestParameters) {
        personalizationController?.setMainRequestParameters(parameters)
    }

    /**
     * Same no-op rule as setMainRequestParameters. Nothing is reported back, so Dart cannot tell
     * whether a controller existed.
     */
    fun clearCache() {
        personalizationController?.clearCache()
    }

    /**
     * Runs on the calling thread with no coroutine, because the manager call here is not
     * suspended. A null controller yields null params for the converter.
     */
    fun getMainRequestParameters(result: MethodChannel.Result) {
        val mainRequestParams = personalizationController?.getMainRequestParameters()
        // Flutter expects channel replies on the platform main thread, so each reply is posted
        // through the activity. If activity is null the lambda never runs and the Dart future
        // stays pending.
        activity?.runOnUiThread {
            result.success(JsonConverterHelper.convertMainRequestParamsToJson(mainRequestParams))
        }
    }

    /**
     * Launched on GlobalScope so the suspending manager call does not block the channel thread.
     * The coroutine has no lifecycle owner and finishes even after the activity is gone.
     */
    fun refreshToken(result: MethodChannel.Result) {
        GlobalScope.launch {
            // If the controller is null, response is null and both converter arguments become
            // null.
            val response = personalizationController?.refreshToken()
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertTokenRefreshmentResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * code and codeVerifier are forwarded unchanged. Unlike the other calls the manager returns a
     * triple, and all three parts reach the converter in order.
     */
    fun login(code: String, codeVerifier: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.login(code, codeVerifier)
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertLoginResultToJson(
                        response?.first,
                        response?.second,
                        response?.third
                    )
                )
            }
        }
    }

    fun getLoginStatus(result: MethodChannel.Result) {
        // The controller call is synchronous; without a controller the status is null.
        val response = personalizationController?.getLoginStatus()
        activity?.runOnUiThread {
            // The second element is passed before the first, the reverse of every other converter
            // call in this class.
            result.success(
                JsonConverterHelper.convertLoginStatusToJson(
                    response?.second,
                    response?.first
                )
            )
        }
    }

    /**
     * Takes no Result, so nothing is posted back from here.
     */
    fun logout() {
        personalizationController?.logout()
    }

    /**
     * Same launch, call, convert and post sequence as refreshToken, with no arguments.
     */
    fun requestUserProfile(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.requestUserProfile()
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertUserProfileResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * Identical pattern to requestUserProfile, with its own converter.
     */
    fun requestUserStatus(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.requestUserStatus()
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertUserStatusResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * name and password go to the manager as given, with no checks here.
     */
    fun deleteUserProfile(name: String, password: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.deleteUserProfile(name, password)
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertDeleteUserProfileResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * Same pattern as requestUserProfile, with no arguments.
     */
    fun requestUserPaymentProvider(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.requestUserPaymentProvider()
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertUserPaymentProviderResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    fun requestPaymentData(result: MethodChannel.Result) {
        GlobalScope.launch {
            // The method is named requestPaymentData but calls the manager's
            // requestActivePaymentData.
            val response = personalizationController?.requestActivePaymentData()
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertUserPaymentDataResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * providerName is forwarded to requestUserPaymentUpdate unchanged.
     */
    fun requestPaymentUpdate(providerName: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.requestUserPaymentUpdate(providerName)
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertUserPaymentUpdateResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * Both strings pass through unvalidated, in the order providerName then userId.
     */
    fun requestPaymentConfirmUpdate(providerName: String, userId: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.requestUserPaymentUpdateConfirm(providerName, userId)
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertUserPaymentUpdateConfirmResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * pairingId is forwarded unchanged to requestPaymentAgreement.
     */
    fun requestPaymentAgreement(pairingId: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.requestPaymentAgreement(pairingId)
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertPaymentAgreementResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * Same pattern as requestUserProfile, with no arguments.
     */
    fun requestPairingKeys(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.requestPairingKeys()
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertPairingKeysResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * minDateTime stays a string here; no date parsing or format check happens before the manager
     * call.
     */
    fun requestBookingOnDemandTrips(minDateTime: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.requestBookingOnDemandTrips(minDateTime)
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertBookingOnDemandTripResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * The trip arrives as a JSON string and is parsed inside the coroutine. If fromJson returns
     * null, the call is answered with [unreadableArgumentError] and nothing is sent.
     */
    fun addBookingOnDemandTrip(tripObjectAsString: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            // Parsing runs inside the coroutine, off the channel thread.
            val trip = BookingOnDemandTrip.fromJson(tripObjectAsString)
            // Two distinct null cases reach the converter. Unparseable JSON gives (null, error)
            // without consulting the controller, even when one is set. Valid JSON with no
            // controller gives (null, null) because response itself is null.
            val response = if (trip == null) Pair(null, unreadableArgumentError("Trip"))
                else personalizationController?.addBookingOnDemandTrip(trip)
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertBookingOnDemandAddTripResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * tripId is forwarded as is; no parsing is done.
     */
    fun deleteBookingOnDemandTrip(tripId: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.deleteBookingOnDemandTrip(tripId)
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertBookingOnDemandDeleteTripResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * Same pattern as requestUserProfile, with no arguments.
     */
    fun getCustomerPaymentInfos(result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.getCustomerPaymentInfos()
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertAllPaymentInfoResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * Same parse-then-forward pattern as addBookingOnDemandTrip. A string that does not parse
     * is answered with [unreadableArgumentError].
     */
    fun postCustomerFavourPaymethod(favourPaymethodDataAsString: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val favourPaymethodData = FavourPaymethodData.fromJson(favourPaymethodDataAsString)
            // On a parse failure the controller is skipped and the converter receives (null,
            // error). A null controller with valid data gives (null, null) instead.
            val response = if (favourPaymethodData == null) Pair(null, unreadableArgumentError("Favour paymethod data"))
                else personalizationController?.postCustomerFavourPaymethod(favourPaymethodData)
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertFavourPaymethodResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * The coroutine body is a separate closure object given the raw JSON, the id, this connector
     * and the result. This method only launches it.
     */
    fun updateUserProfile(userProfileAsJson: String, id: String, result: MethodChannel.Result) {
        GlobalScope.launch(
            block = PersonalizationLibConnectorUpdateUserProfileClosure(userProfileAsJson, this, id, result)
        )
    }

    /**
     * Like updateUserProfile, this only launches its closure with the raw JSON, this connector and
     * the result.
     */
    fun changePassword(changePasswordDataAsJson: String, result: MethodChannel.Result)  {
        GlobalScope.launch(
            block = PersonalizationLibConnectorChangePasswordClosure(changePasswordDataAsJson, this, result)
        )
    }

    /**
     * Only launches the user-name closure; whatever it does runs on GlobalScope.
     */
    fun changeUserName(changeUserNameAsJson: String, result: MethodChannel.Result)  {
        GlobalScope.launch(
            block = PersonalizationLibConnectorChangeUserNameClosure(changeUserNameAsJson, this, result)
        )
    }

    /**
     * Passes both the parameter JSON and userPropertyId to the closure, which becomes the
     * coroutine body.
     */
    fun changeSecurityQuestion(changeSecurityQuestionParameterAsJson: String, userPropertyId: String, result: MethodChannel.Result)  {
        GlobalScope.launch(
            block = PersonalizationLibConnectorChangeSecurityQuestionClosure(changeSecurityQuestionParameterAsJson, this, userPropertyId, result)
        )
    }

    /**
     * A null from DeactivationData.fromJson is answered with [unreadableArgumentError].
     */
    fun postCustomerDeactivate(deactivationDataAsJson: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val deactivationData = DeactivationData.fromJson(deactivationDataAsJson)
            // A failed parse short-circuits to (null, error), so postCustomerDeactivate is never
            // reached with null data.
            val response = if (deactivationData == null) Pair(null, unreadableArgumentError("Deactivation data"))
                else personalizationController?.postCustomerDeactivate(deactivationData)
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertDeactivationResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * idToken may be null and is forwarded without parsing or a null check; only provider is
     * required.
     */
    fun postCreateProfile(provider: String, idToken: String?, result: MethodChannel.Result) {
        GlobalScope.launch {
            val response = personalizationController?.postCreateProfile(provider,
                idToken
            )
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertCreateProfileResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

    /**
     * The marketing consent JSON must parse to MarketingData, or the call is answered with
     * [unreadableArgumentError].
     */
    fun postConfirmMarketing(marketingDataAsJson: String, result: MethodChannel.Result) {
        GlobalScope.launch {
            val marketingData = MarketingData.fromJson(marketingDataAsJson)
            // Same short-circuit as the other parse-then-forward calls: unreadable JSON gives
            // (null, error), and a null controller gives (null, null).
            val response = if (marketingData == null) Pair(null, unreadableArgumentError("Marketing data"))
                else personalizationController?.postConfirmMarketing(marketingData)
            activity?.runOnUiThread {
                result.success(
                    JsonConverterHelper.convertMarketingResultToJson(
                        response?.first,
                        response?.second
                    )
                )
            }
        }
    }

}

/** The error a call answers with when its JSON argument from Dart does not parse; nothing is sent. */
internal fun unreadableArgumentError(name: String): BelteriaError =
    PersonalizationError(PersonalizationErrorCodes.UnknownPersonalizationError.code, "$name could not be read")
