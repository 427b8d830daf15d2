package net.belteria.personalization.interfaces

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangePasswordDataResult
import net.belteria.personalization.data.ChangeSecurityQuestionParameter
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.ChangeUserNameResult
import net.belteria.personalization.data.DeleteUserProfileResponse
import net.belteria.personalization.data.FavourPaymethodData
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
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult
import net.belteria.personalization.http.requests.payment.PairingKey
import net.belteria.personalization.util.Cache

/**
 * Manages data for personalization
 * Can be used to get users informations, register user, update user informations
 */
interface PersonalizationManager {

    /**
     * Can be used to get the actual login status
     * @return [Pair<LoginStatus, LoginParameters?>]
     */
    fun getLoginStatus(): Pair<Int, LoginParameters?>?

    /**
     * Can be used to get login data like [token,...]
     * @param code String required
     * @param codeVerifier String, defaults to an empty string
     * @return [Triple< LoginParameters, Int, BelteriaError?>]
     */
    suspend fun login(code: String, codeVerifier: String = ""): Triple<LoginParameters?, Int, BelteriaError?>

    fun setMainRequestParameters(parameter: MainRequestParameters)
    fun getMainRequestParameters(): MainRequestParameters?

    /**
     * Can be used to refresh the access / refreshToken
     * @return [Pair< LoginParameters, BelteriaError? >]
     */
    suspend fun refreshToken(): Pair< LoginParameters?, BelteriaError? >

    fun logout()

    /**
     * Can be used to clear the cache
     */
    fun clearCache() { Cache.clear() }

    suspend fun requestUserStatus(): Pair< UserStatus?, BelteriaError? >

    suspend fun requestUserProfile(): Pair< UserProfile?, BelteriaError? >

    suspend fun updateUserProfile( id:String, userProfile: UserProfile ): BelteriaError?

    suspend fun changePassword( changePasswordData: ChangePasswordData ): Pair< ChangePasswordDataResult?, BelteriaError? >

    suspend fun deleteUserProfile( name: String, password: String ): Pair< DeleteUserProfileResponse?, BelteriaError? >

    suspend fun requestActivePaymentData(): Pair< PaymentData?, BelteriaError? >

    suspend fun requestPaymentAgreement( pairingId:String ): Pair<PaymentAgreement?, BelteriaError?>

    /**
     * returns list of payment provider which are configured for the user
     */
    suspend fun requestUserPaymentProvider(): Pair<List<UserPaymentProvider>?, BelteriaError?>

    /**
     * Requests a payment information update at the given provider
     */
    suspend fun requestUserPaymentUpdate( providerName: String ): Pair<PaymentUpdateResponse?, BelteriaError?>

    /**
     * Confirms a payment information update at the given provider
     */
    suspend fun requestUserPaymentUpdateConfirm( providerName: String, userId: String ): Pair<PaymentUpdateConfirmResponse?, BelteriaError?>

    /**
     * returns list of payment provider which are paired with of an user
     */
    suspend fun requestPairingKeys(): Pair<List<PairingKey>?, BelteriaError?>

    suspend fun postCreateProfile( provider: String, idToken: String? ): Pair<Int?, BelteriaError?>

    suspend fun requestBookingOnDemandTrips( minDateTime: String ): Pair<List<BookingOnDemandTrip>?, BelteriaError?>

    suspend fun deleteBookingOnDemandTrip( bookingId: String ): Pair<Boolean?, BelteriaError?>

    suspend fun addBookingOnDemandTrip( bookingOnDemandTrip: BookingOnDemandTrip ): Pair<BookingOnDemandTrip?, BelteriaError?>

    suspend fun changeUserName( changeUserNameData: ChangeUserNameData ):Pair<ChangeUserNameResult?, BelteriaError?>

    /**
     * Changes the security question of a user.
     * @param userPropertyId the id of the user property given from UserProfile
     * @param changeSecurityQuestionParameter All infos to change the security question.
     * @return [BelteriaError]
     */
    suspend fun changeSecurityQuestion(userPropertyId: String, changeSecurityQuestionParameter: ChangeSecurityQuestionParameter): BelteriaError?

    suspend fun getCustomerPaymentInfos():Pair<AllPaymentInfoResult?, BelteriaError?>

    suspend fun postCustomerFavourPaymethod(favourPaymethodData: FavourPaymethodData):Pair<FavourPaymethodResult?, BelteriaError?>

    suspend fun postCustomerDeactivate(deactivationData: DeactivationData): Pair<DeactivationResult?, BelteriaError?>

    suspend fun postConfirmMarketing(marketingData:MarketingData): Pair<MarketingResult?, BelteriaError?>
}
