/*
 * Logs a user in by exchanging an authorization code and its verifier for tokens. It then stores
 * the login through the PersistentManager it was given. Storing happens only on success, so a
 * failed attempt leaves any earlier stored login in place.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.LoginStatus
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.http.requests.token.AccessTokenRequest

/**
 * Exchanges an authorization code for tokens at the token endpoint and stores the login.
 */
class LoginManager(private val persistentManager: PersistentManager) {

    private val logger = Logging.logger("LoginManager")

    /**
     * Returns the stored login and [LoginStatus.LoggedIn], or null, [LoginStatus.NotLoggedIn] and a
     * LoginFailed error that names the cause.
     */
    suspend fun login(
        code: String,
        codeVerifier: String,
        mainRequestParameters: MainRequestParameters
    ): Triple<LoginParameters?, Int, BelteriaError?> {
        // The grant type, client credentials, redirect URL and token endpoint all come from the
        // configured access token parameters.
        val parameters = mainRequestParameters.accessTokenRequestParameters
        // The code verifier is the PKCE secret and must match the challenge sent when the code was
        // requested.
        val request = AccessTokenRequest(
            AccessTokenRequest.Payload(
                grant_type = parameters.grantType,
                client_id = parameters.identifier,
                client_secret = parameters.secret,
                redirect_uri = parameters.redirectUrl,
                code = code,
                code_verifier = codeVerifier
            )
        )
        // The token endpoint from the parameters is used as the base URL.
        val result = request.run(baseUrl = parameters.accessTokenEndpoint)
        val response = result.data
        val requestError = result.error()
        // Two cases count as failure: a request error, or a missing body without an error.
        if (response == null || requestError != null) {
            logger.error("LoginManager") { "Login failed: $requestError" }
            // The message embeds the request error's text, or "null" when only the body was
            // missing.
            val error = PersonalizationError(PersonalizationErrorCodes.LoginFailed.code, "Login failed: $requestError")
            return Triple(null, LoginStatus.NotLoggedIn, error)
        }
        // The tokens are converted with the current time, and the result is bound to the
        // configured client.
        val loginParameters = LoginParameters(
            clientID = mainRequestParameters.client,
            tokenResultParameters = response.getTokenResultParameters(DateTime())
        )
        // The login is stored before returning, so another manager created over the same app
        // storage reads it.
        persistentManager.setLoginParameters(loginParameters)
        return Triple(loginParameters, LoginStatus.LoggedIn, null)
    }
}
