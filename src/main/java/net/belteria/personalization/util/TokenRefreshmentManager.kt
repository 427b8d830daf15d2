/*
 * Builds a refresh-token request from the client id, secret and endpoint held in
 * MainRequestParameters.accessTokenRequestParameters, and runs it against that endpoint rather
 * than the main base url. A usable answer is wrapped with the client id into LoginParameters,
 * which PersistentManager stores before it is returned. A request error or a missing answer
 * produces a TokenRefreshmentFailed error, and nothing is written.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.http.requests.token.RefreshTokenRequest

/**
 * Exchanges a refresh token for new tokens at the token endpoint and stores the new login.
 */
class TokenRefreshmentManager(private val persistentManager: PersistentManager) {

    private val logger = Logging.logger("TokenRefreshmentManager")

    /**
     * Returns the new, stored login, or null and a TokenRefreshmentFailed error that names the
     * cause; the stored login then stays as it was.
     */
    suspend fun requestRefreshedLoginParameters(
        refreshToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<LoginParameters?, BelteriaError?> {
        val parameters = mainRequestParameters.accessTokenRequestParameters
        // The token endpoint gets the client credentials together with the caller's refresh token
        // in one payload.
        val request = RefreshTokenRequest(
            RefreshTokenRequest.Payload(
                client_id = parameters.identifier,
                client_secret = parameters.secret,
                refresh_token = refreshToken
            )
        )
        val result = request.run(baseUrl = parameters.accessTokenEndpoint)
        val response = result.data
        val requestError = result.error()
        // Both checks are needed because an answer can be missing without a request error; the
        // message then reads "Token refreshment failed: null".
        if (response == null || requestError != null) {
            logger.error("TokenRefreshmentManager") { "Token refreshment failed: $requestError" }
            val error = PersonalizationError(PersonalizationErrorCodes.TokenRefreshmentFailed.code, "Token refreshment failed: $requestError")
            return Pair(null, error)
        }
        // The client id comes from the main parameters, not from the token answer. The current
        // time is handed to getTokenResultParameters.
        val loginParameters = LoginParameters(
            clientID = mainRequestParameters.client,
            tokenResultParameters = response.getTokenResultParameters(DateTime())
        )
        // Storing happens before the return, so anything that reads PersistentManager afterwards
        // sees the new login. If storing throws, the exception reaches the caller.
        persistentManager.setLoginParameters(loginParameters)
        return Pair(loginParameters, null)
    }
}
