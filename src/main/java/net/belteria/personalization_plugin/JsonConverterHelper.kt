/*
 * Each public converter feeds the private toJson template one of three things: the result's own
 * toJson() text, a list encoded through jsonPersonalizationParser with the element serializer, or
 * a primitive's toString(). Only the two login converters write their template inline, in order to
 * add status. Every argument is spliced into the string without escaping, so each must already be
 * valid JSON text. A null value prints as the bare word null through Kotlin string interpolation,
 * which makes it a JSON null.
 */
package net.belteria.personalization_plugin

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.ChangePasswordDataResult
import net.belteria.personalization.data.ChangeUserNameResult
import net.belteria.personalization.data.DeleteUserProfileResponse
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PaymentAgreement
import net.belteria.personalization.data.PaymentData
import net.belteria.personalization.data.PaymentUpdateConfirmResponse
import net.belteria.personalization.data.PaymentUpdateResponse
import net.belteria.personalization.data.UserPaymentProvider
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.UserStatus
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.response.MarketingResult
import net.belteria.personalization.http.requests.payment.PairingKey
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * Turns the connector's results into the JSON string sent to Dart. Every function returns one
 * object `{"result": <the result's own toJson(), or null>, "error": <the error's toJson(), or null>}`;
 * lists are JSON arrays, a created profile's id and a deleted trip's flag are plain JSON values.
 * The login result and login status add `"status"`, the login status code (1 logged in, 2 not
 * logged in, 3 token outdated).
 */
object JsonConverterHelper {

    /**
     * For example, toJson(null, null) gives {"result":null,"error":null}, and a result text of
     * [1,2] gives {"result":[1,2],"error":null}. The error is converted only when present.
     */
    private fun toJson(result: String?, error: BelteriaError?): String =
        """{"result":$result,"error":${error?.toJson()}}"""

    /**
     * A null list stays null, so the result becomes JSON null. An empty list encodes as [], which
     * lets Dart tell "no answer" apart from "no items".
     */
    private fun <T> listToJson(list: List<T>?, serializer: KSerializer<T>): String? =
        list?.let { jsonPersonalizationParser.encodeToString(ListSerializer(serializer), it) }

    /**
     * These parameters never come with an error, so error is always null here.
     */
    fun convertMainRequestParamsToJson(parameters: MainRequestParameters?) = toJson(parameters?.toJson(), null)

    fun convertTokenRefreshmentResultToJson(login: LoginParameters?, error: BelteriaError?) = toJson(login?.toJson(), error)

    /**
     * A null status prints as "status":null. The status is spliced as a bare number, not a quoted
     * string.
     */
    fun convertLoginResultToJson(login: LoginParameters?, status: Int?, error: BelteriaError?) =
        """{"result":${login?.toJson()},"status":$status,"error":${error?.toJson()}}"""

    /**
     * The status query has no error path, so the error field is hard-coded to null.
     */
    fun convertLoginStatusToJson(login: LoginParameters?, status: Int?) =
        """{"result":${login?.toJson()},"status":$status,"error":null}"""

    fun convertUserProfileResultToJson(profile: UserProfile?, error: BelteriaError?) = toJson(profile?.toJson(), error)

    fun convertUserStatusResultToJson(status: UserStatus?, error: BelteriaError?) = toJson(status?.toJson(), error)

    fun convertDeleteUserProfileResultToJson(response: DeleteUserProfileResponse?, error: BelteriaError?) =
        toJson(response?.toJson(), error)

    /**
     * The list is written as a JSON array through the UserPaymentProvider serializer, not element
     * by element with toJson().
     */
    fun convertUserPaymentProviderResultToJson(providers: List<UserPaymentProvider>?, error: BelteriaError?) =
        toJson(listToJson(providers, UserPaymentProvider.serializer()), error)

    fun convertUserPaymentDataResultToJson(data: PaymentData?, error: BelteriaError?) = toJson(data?.toJson(), error)

    fun convertUserPaymentUpdateResultToJson(response: PaymentUpdateResponse?, error: BelteriaError?) =
        toJson(response?.toJson(), error)

    fun convertUserPaymentUpdateConfirmResultToJson(response: PaymentUpdateConfirmResponse?, error: BelteriaError?) =
        toJson(response?.toJson(), error)

    fun convertPaymentAgreementResultToJson(agreement: PaymentAgreement?, error: BelteriaError?) =
        toJson(agreement?.toJson(), error)

    /**
     * Uses the same array encoding as the provider list, here with the PairingKey serializer.
     */
    fun convertPairingKeysResultToJson(keys: List<PairingKey>?, error: BelteriaError?) =
        toJson(listToJson(keys, PairingKey.serializer()), error)

    /**
     * A list of trips becomes an array, while the single added trip below uses its own toJson().
     */
    fun convertBookingOnDemandTripResultToJson(trips: List<BookingOnDemandTrip>?, error: BelteriaError?) =
        toJson(listToJson(trips, BookingOnDemandTrip.serializer()), error)

    fun convertBookingOnDemandAddTripResultToJson(trip: BookingOnDemandTrip?, error: BelteriaError?) =
        toJson(trip?.toJson(), error)

    /**
     * A value of true gives {"result":true,...}; null gives "result":null.
     */
    fun convertBookingOnDemandDeleteTripResultToJson(deleted: Boolean?, error: BelteriaError?) = toJson(deleted?.toString(), error)

    fun convertAllPaymentInfoResultToJson(infos: AllPaymentInfoResult?, error: BelteriaError?) = toJson(infos?.toJson(), error)

    fun convertFavourPaymethodResultToJson(result: FavourPaymethodResult?, error: BelteriaError?) =
        toJson(result?.toJson(), error)

    fun convertDeactivationResultToJson(result: DeactivationResult?, error: BelteriaError?) = toJson(result?.toJson(), error)

    /**
     * The numeric id is written unquoted, so userId 42 gives {"result":42,"error":null}.
     */
    fun convertCreateProfileResultToJson(userId: Int?, error: BelteriaError?) = toJson(userId?.toString(), error)

    fun convertMarketingResultToJson(result: MarketingResult?, error: BelteriaError?) = toJson(result?.toJson(), error)

    fun convertChangePasswordResultToJson(result: ChangePasswordDataResult?, error: BelteriaError?) =
        toJson(result?.toJson(), error)

    fun convertChangeUserNameResultToJson(result: ChangeUserNameResult?, error: BelteriaError?) =
        toJson(result?.toJson(), error)

    /**
     * Carries only an error; the result is always null.
     */
    fun convertErrorResultToJson(error: BelteriaError?) = toJson(null, error)
}
