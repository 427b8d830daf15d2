package net.belteria.personalization.implementations

import net.belteria.common.error.CommonError
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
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
import net.belteria.personalization.data.LoginStatus
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PaymentAgreement
import net.belteria.personalization.data.PaymentData
import net.belteria.personalization.data.PaymentUpdateConfirmResponse
import net.belteria.personalization.data.PaymentUpdateResponse
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.data.UserPaymentProvider
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.UserStatus
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult
import net.belteria.personalization.data.registry.create_profile.request.CreateProfileRequestData
import net.belteria.personalization.http.requests.payment.PairingKey
import net.belteria.personalization.interfaces.PersonalizationManager
import net.belteria.personalization.repository.CustomerRepository
import net.belteria.personalization.repository.RegistryRepository
import net.belteria.personalization.util.BookingOnDemandTripsManager
import net.belteria.personalization.util.Cache
import net.belteria.personalization.util.LoginManager
import net.belteria.personalization.util.PaymentManager
import net.belteria.personalization.util.PersistentManager
import net.belteria.personalization.util.TokenRefreshmentManager
import net.belteria.personalization.util.UserProfileManager

class PersonalizationManagerImpl(
    private val loginManager: LoginManager,
    private val persistentManager: PersistentManager,
    private val refreshmentManager: TokenRefreshmentManager,
    private val paymentManager: PaymentManager,
    private val userProfileManager: UserProfileManager,
    private val bookingOnDemandTripsManager: BookingOnDemandTripsManager,
    private val customerRepository: CustomerRepository,
    private val registryRepository: RegistryRepository
) : PersonalizationManager {
    private var mainRequestParameter: MainRequestParameters? = null
    private val logger: Logger = Logging.logger("PersonalizationLib")

    /**
     * performs a login
     *
     * @param code code to request the tokens
     * @param codeVerifier codeVerifier to verify the mobile client as requester
     *
     * @return [Triple] containing [the token response result][LoginParameters], a login status and an [personalization error][PersonalizationError] (if one occurred)
     */
    override suspend fun login(
        code: String,
        codeVerifier: String
    ): Triple<LoginParameters?, Int, BelteriaError?> {
        // The property is copied into a local so the null check and the call below see the same
        // value even if setMainRequestParameters runs in between.
        val requestParameters = mainRequestParameter

        if (requestParameters == null) {
            logger.error("PersonalizationManager", PersonalizationManagerImplLoginClosure2)
            val error = PersonalizationError(
                PersonalizationErrorCodes.NoTokenRequestParameters.code,
                "No token request parameters set!"
            )
            // Status 1 is returned together with the error here; callers must look at the error,
            // not only the status, to detect this failure.
            return Triple(null, 1, error)
        }
        return loginManager.login(code, codeVerifier, requestParameters)
    }

    /**
     * clears the cache and the stored login parameters
     */
    override fun logout() {
        // Both the in-memory cache and the persisted login are cleared, so afterwards
        // getMainAccessToken returns null and every token-based call fails with the access-token
        // error until the next login.
        Cache.clear()
        persistentManager.clear()
        logger.trace("PersonalizationManager", PersonalizationManagerImplLogoutClosure)
    }

    /**
     * @param parameter the parameters for the tokens
     */
    override fun setMainRequestParameters(parameter: MainRequestParameters) {
        // Replaces any earlier parameters; stored logins from another client id then report status
        // 2 in getLoginStatus.
        this.mainRequestParameter = parameter
    }

    /**
     * @return current reference token parameters
     */
    override fun getMainRequestParameters(): MainRequestParameters? {
        return mainRequestParameter
    }

    /**
     * returns current stored loginParameter and login status (if available)
     *
     * status 1 if there are available logins, is valid and client-id is same as from defined in the parameters,
     * 3 if the stored login is expired, 2 otherwise
     *
     * @return [Pair] of the login status and [current stored login parameter][LoginParameters]
     */
    override fun getLoginStatus(): Pair<Int, LoginParameters?> {
        logger.trace("PersonalizationManager", PersonalizationManagerImplGetLoginStatusClosure)

        val requestParameters = mainRequestParameter
        // Status 2 is the default for both "no stored login" and "stored login belongs to another
        // client".
        var status = LoginStatus.NotLoggedIn
        if (requestParameters == null) {
            logger.error("PersonalizationManager", PersonalizationManagerImplGetLoginStatusClosure2)
            // Without request parameters the stored login is not even read, so the pair carries
            // null even when a login is persisted.
            return Pair(LoginStatus.NotLoggedIn, null)
        }
        val loggedInAs = persistentManager.getLoginParameters()

        if (loggedInAs != null) {
            // A stored login from a different client id keeps status 2 but is still returned, so
            // callers must check the status before trusting the returned parameters.
            if (loggedInAs.clientID == requestParameters.client) {
                // Status 1 needs the stored expiry to lie strictly after now, in whole seconds
                // since 1970; a token expiring at exactly the current second already counts as
                // expired (3). Example: valid-to 1000 and now 999 gives 1, now 1000 gives 3.
                status = if (loggedInAs.tokenResultParameters.validToInSecondsSince1970 > DateTime().secondsSince1970) {
                    LoginStatus.LoggedIn
                } else {
                    LoginStatus.TokenOutdated
                }
            }
        }
        return Pair(status, loggedInAs)
    }

    /**
     * refreshes tokens
     *
     * @return [Pair] of [the token response result][LoginParameters] and [an occurred error][BelteriaError]
     */
    override suspend fun refreshToken(): Pair<LoginParameters?, BelteriaError?> {
        logger.trace("PersonalizationManager", PersonalizationManagerImplRefreshTokenClosure2)

        // The parameters are checked before the stored login, unlike the server calls, which check
        // the access token first.
        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        // A missing stored login is reported as a generic CommonError with code -1, not as a
        // PersonalizationError.
        val loginParameters = persistentManager.getLoginParameters()
            ?: return Pair(null, CommonError(-1, "Unknown Error on retrieving persistentManager.getLoginParameters()"))

        // The refresh token is read through the stored parameters here because a smart cast on a
        // property of another class is not allowed across the call; the non-null check and the use
        // must stay on the same path.
        return if (loginParameters.tokenResultParameters.refreshToken != null) {
            refreshmentManager.requestRefreshedLoginParameters(
                loginParameters.tokenResultParameters.refreshToken,
                mainRequestParameter!!
            )
        } else {
            Pair(null, CommonError(-1, "Refresh token was null"))
        }
    }

    /**
     * Requests a [UserProfile] from the server.
     *
     * @return [Pair] of [this user's profile, if success][UserProfile] and [an occurred error][BelteriaError]
     */
    override suspend fun requestUserProfile(): Pair<UserProfile?, BelteriaError?> {
        logger.trace("PersonalizationManager", PersonalizationManagerImplRequestUserProfileClosure2)
        // Every server call below checks the access token before the request parameters; when both
        // are missing the caller always sees the access-token error, never the parameters error.
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            userProfileManager.startUserProfileRequest(
                accessToken,
                mainRequestParameter!!
            )
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * Requests the [UserStatus] from the server.
     *
     * @return [Pair] of [current status of payment and profile][UserStatus] and [an occurred error][BelteriaError]
     */
    override suspend fun requestUserStatus(): Pair<UserStatus?, BelteriaError?> {
        logger.trace("PersonalizationManager", PersonalizationManagerImplRequestUserStatusClosure2)
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            userProfileManager.startUserStatusRequest(
                accessToken,
                mainRequestParameter!!
            )
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    override suspend fun deleteUserProfile(
        name: String,
        password: String
    ): Pair<DeleteUserProfileResponse?, BelteriaError?> {
        logger.trace("PersonalizationManager", PersonalizationManagerImplDeleteUserProfileClosure2)
        val accessToken = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            userProfileManager.startDeleteUserProfileRequest(
                name, password,
                accessToken,
                mainRequestParameter!!
            )
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * fetches the payment providers available to the user.
     *
     * @return  array of [UserPaymentProvider] elements and [an occurred error][BelteriaError]
     */
    override suspend fun requestUserPaymentProvider(): Pair<List<UserPaymentProvider>?, BelteriaError?> {
        logger.trace("PersonalizationManager", PersonalizationManagerImplRequestUserPaymentProviderClosure2)
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())
        return if (hasMainPersonalizationRequestParameters()) {
            paymentManager.requestUserPaymentProvider(
                accessToken = accessToken,
                mainRequestParameter!!
            )
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * fetches the active payment data of the user.
     *
     * @return [PaymentData] if successfully loaded and [an occurred error][BelteriaError]
     */
    override suspend fun requestActivePaymentData(): Pair<PaymentData?, BelteriaError?> {
        logger.trace("PersonalizationManager", PersonalizationManagerImplRequestActivePaymentDataClosure2)
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())
        return if (hasMainPersonalizationRequestParameters()) {
            paymentManager.requestActivePaymentData(
                accessToken,
                mainRequestParameter!!
            )
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * requests a payment update for the provider with the given name.
     *
     * @return [PaymentUpdateResponse] if successfully loaded and [an occurred error][BelteriaError]
     */
    override suspend fun requestUserPaymentUpdate(providerName: String): Pair<PaymentUpdateResponse?, BelteriaError?> {
        logger.trace("PersonalizationManager", PersonalizationManagerImplRequestUserPaymentUpdateClosure2)
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            paymentManager.requestUserPaymentUpdate(
                providerName,
                accessToken,
                mainRequestParameter!!
            )
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * confirms the payment update for the given provider and user
     *
     * @param providerName [String] of provider name which need to be confirmed
     * @param userId [String] id of the user which will be verified
     * @return [PaymentUpdateConfirmResponse] if successfully loaded and [an occurred error][BelteriaError]
     */
    override suspend fun requestUserPaymentUpdateConfirm(
        providerName: String,
        userId: String
    ): Pair<PaymentUpdateConfirmResponse?, BelteriaError?> {
        logger.trace("PersonalizationManager", PersonalizationManagerImplRequestUserPaymentUpdateConfirmClosure2)
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            // userId is passed before providerName, the reverse of this method's own parameter
            // order.
            paymentManager.requestUserPaymentUpdateConfirm(
                userId,
                providerName,
                accessToken,
                mainRequestParameter!!
            )
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * requests for payment agreement
     *
     * @param pairingId agreement/ non agreement pairing id
     * @return [PaymentAgreement] object and [an occurred error][BelteriaError]
     */
    override suspend fun requestPaymentAgreement(pairingId: String): Pair<PaymentAgreement?, BelteriaError?> {
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            paymentManager.requestPaymentAgreement(
                pairingId,
                accessToken,
                mainRequestParameter!!
            )
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * fetches an array of provider keys for pairing
     *
     * @return array of provider keys and [an occurred error][BelteriaError]
     */
    override suspend fun requestPairingKeys(): Pair<List<PairingKey>?, BelteriaError?> {
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            paymentManager.requestPairingKeys(
                accessToken,
                mainRequestParameter!!
            )
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }
    //---------------------On Demand Manager Methods---------------------

    /**
     * Fetches the booking trips from Server
     *
     * @param minDateTime minimum date/time for the bookings selection
     * @return Array of [BookingOnDemandTrip] and an occurred error
     */
    override suspend fun requestBookingOnDemandTrips(minDateTime: String): Pair<List<BookingOnDemandTrip>?, BelteriaError?> {
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            bookingOnDemandTripsManager.requestBookingOnDemandTrips(
                accessToken,
                minDateTime,
                mainRequestParameter!!
            )
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * adds a new [BookingOnDemandTrip] on the server
     *
     * @return Pair match the specific [BookingOnDemandTrip] added on Server and  an occurred error
     */
    override suspend fun addBookingOnDemandTrip(bookingOnDemandTrip: BookingOnDemandTrip): Pair<BookingOnDemandTrip?, BelteriaError?> {
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            bookingOnDemandTripsManager.addBookingOnDemandTrip(
                accessToken,
                bookingOnDemandTrip,
                mainRequestParameter!!
            )
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * requests the deletion of the trip with the given booking id
     *
     * @param bookingId [String] bookingid of the tripToDelete
     * @return [Pair] of whether the trip was deleted and an occurred error
     */
    override suspend fun deleteBookingOnDemandTrip(bookingId: String): Pair<Boolean, BelteriaError?> {
        val accessToken =
            getMainAccessToken() ?: return Pair(false, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            bookingOnDemandTripsManager.deleteBookingOnDemandTrip(
                accessToken,
                bookingId,
                mainRequestParameter!!
            )
        } else {
            Pair(false, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * Returns null when no login is stored; a stored login with a null token also yields null and
     * is reported the same way.
     */
    private fun getMainAccessToken(): String? {
        val loginParameters = persistentManager.getLoginParameters() ?: return null
        return loginParameters.tokenResultParameters.token
    }

    /**
     * Used only as the fallback for postCreateProfile.
     */
    private fun getMainIdToken(): String? {
        val loginParameters = persistentManager.getLoginParameters() ?: return null
        return loginParameters.tokenResultParameters.idToken
    }

    private fun getMainRefreshToken(): String? {
        val loginParameters = persistentManager.getLoginParameters() ?: return null
        return loginParameters.tokenResultParameters.refreshToken
    }

    /**
     * Logs only at trace level, so a missing configuration is easy to miss in the logs of the
     * calls that use this.
     */
    private fun hasMainPersonalizationRequestParameters(): Boolean {
        if (mainRequestParameter == null) {
            logger.trace("PersonalizationManager", PersonalizationManagerImplHasMainPersonalizationRequestParametersClosure)
            return false
        }
        return true
    }

    /**
     * The message differs from the one used in login, but the error code is the same
     * NoTokenRequestParameters code.
     */
    private fun getNoReferenceTokenRequestParametersFoundError(): PersonalizationError {
        return PersonalizationError(
            PersonalizationErrorCodes.NoTokenRequestParameters.code,
            "No main token request parameters found!"
        )
    }

    private fun getNoAccessTokenFoundError(): PersonalizationError {
        return PersonalizationError(
            PersonalizationErrorCodes.NoAccessTokenAvailable.code,
            "No access token found!"
        )
    }

    private fun getNoRefreshTokenFoundError(): PersonalizationError {
        return PersonalizationError(
            PersonalizationErrorCodes.NoRefreshTokenFound.code,
            "No refresh token found!"
        )
    }

    private fun getNoIdTokenFoundError(): PersonalizationError {
        return PersonalizationError(
            PersonalizationErrorCodes.NoIdTokenFound.code,
            "No id token found!"
        )
    }

    /**
     * Fetches the customer's payment infos from the server
     * @return Pair of [AllPaymentInfoResult] result
     * @return [BelteriaError] error object
     */
    override suspend fun getCustomerPaymentInfos(): Pair<AllPaymentInfoResult?, BelteriaError?> {

        val accessToken = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            logger.trace("PersonalizationManager", PersonalizationManagerImplGetCustomerPaymentInfosClosure2)
            customerRepository.getCustomerPaymentInfos(accessToken, mainRequestParameter!!)
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * Save the provided choosed payment by the customer on Server
     * @param  favourPaymethodData [FavourPaymethodData]
     * @return Pair of [FavourPaymethodResult] or
     * @return [BelteriaError] error object
     */
    override suspend fun postCustomerFavourPaymethod(favourPaymethodData: FavourPaymethodData): Pair<FavourPaymethodResult?, BelteriaError?> {

        val accessToken = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            logger.trace("PersonalizationManager", PersonalizationManagerImplPostCustomerFavourPaymethodClosure2)
            customerRepository.postCustomerFavourPaymethod(accessToken, favourPaymethodData, mainRequestParameter!!)
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * Update the user Profile
     * @param id           String
     * @param userProfile  UserProfile
     * @return  [BelteriaError] object
     */
    override suspend fun updateUserProfile(
        id: String,
        userProfile: UserProfile
    ): BelteriaError? {
        // Methods that return only an error hand the error back directly, so a null result means
        // success.
        val accessToken =
            getMainAccessToken() ?: return getNoAccessTokenFoundError()

        return if (hasMainPersonalizationRequestParameters()) {
            userProfileManager.updateUserProfile(
                accessToken,
                id,
                userProfile,
                mainRequestParameter!!
            )
        } else {
            getNoReferenceTokenRequestParametersFoundError()
        }
    }

    /**
     * Change Password
     * @param changePasswordData ChangePasswordData
     * @return  pair equal [ChangePasswordDataResult]  or
     * @return [BelteriaError] object
     */
    override suspend fun changePassword(changePasswordData: ChangePasswordData): Pair<ChangePasswordDataResult?, BelteriaError?> {
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            userProfileManager.changePassword(accessToken, changePasswordData, mainRequestParameter!!)
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * Change Username
     * @param changeUserNameData ChangeUserNameData
     * @return  pair equal [ChangeUserNameResult]  or
     * @return [BelteriaError] object
     */
    override suspend fun changeUserName(changeUserNameData: ChangeUserNameData): Pair<ChangeUserNameResult?, BelteriaError?> {
        val accessToken =
            getMainAccessToken() ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            userProfileManager.changeUserName(accessToken, changeUserNameData, mainRequestParameter!!)
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * Change Security question
     * @param userPropertyId String
     * @param changeSecurityQuestionParameter ChangeSecurityQuestionParameter
     * @return [BelteriaError] object
     */
    override suspend fun changeSecurityQuestion(
        userPropertyId: String,
        changeSecurityQuestionParameter: ChangeSecurityQuestionParameter
    ): BelteriaError? {
        val accessToken =
            getMainAccessToken() ?: return getNoAccessTokenFoundError()

        return if (hasMainPersonalizationRequestParameters()) {
            userProfileManager.changeSecurityQuestion(
                accessToken,
                userPropertyId,
                changeSecurityQuestionParameter,
                mainRequestParameter!!
            )
        } else {
            getNoReferenceTokenRequestParametersFoundError()
        }
    }

    /**
     * posts the deactivate action to server
     * @param deactivationData DeactivationData
     * @return Pair equal [DeactivationResult] or
     * @return [BelteriaError] object
     */
    override suspend fun postCustomerDeactivate(deactivationData: DeactivationData): Pair<DeactivationResult?, BelteriaError?> {

        val accessToken = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            logger.trace("PersonalizationManager", PersonalizationManagerImplPostCustomerDeactivateClosure2)
            customerRepository.postCustomerDeactivate(accessToken, deactivationData, mainRequestParameter!!)
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }

    /**
     * creates a profile on the server
     * @param provider String
     * @param idToken String, falls back to the stored id token if null
     * @return [Int], [BelteriaError] object
     */
    override suspend fun postCreateProfile(provider: String, idToken: String?): Pair<Int?, BelteriaError?> {

        // The access token is checked first, so a missing login reports the access-token error
        // even when the id token or request parameters are also absent.
        val accessToken = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        // An explicitly passed id token wins; only when it is null is the stored one used, and
        // when both are missing the call fails before the request parameters are checked.
        val profileIdToken = idToken ?: getMainIdToken()
        ?: return Pair(null, getNoIdTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            logger.trace("PersonalizationManager", PersonalizationManagerImplPostCreateProfileClosure2)
            registryRepository.postCreateProfile(accessToken, CreateProfileRequestData(profileIdToken,provider), mainRequestParameter!!)
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
        }

    /**
     * posts the marketing confirmation to the server
     * @param marketingData MarketingData
     * @return [MarketingResult], [BelteriaError] object
     */
    override suspend fun postConfirmMarketing(marketingData: MarketingData): Pair<MarketingResult?, BelteriaError?> {

        val accessToken = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        return if (hasMainPersonalizationRequestParameters()) {
            logger.trace("PersonalizationManager", PersonalizationManagerImplPostConfirmMarketingClosure2)
            customerRepository.postCustomerConfirmMarketing(accessToken, marketingData , mainRequestParameter!!)
        } else {
            Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
    }
}
