/*
 * Exercises PersonalizationController against a local AccountServer: login with an authorization
 * code, then the login status, user status and token refresh built on it. Between calls the test
 * rewrites the stored tokens through a PersistentManager on the same application, and the
 * controller reads those changed values back. A new server is started for each test instance and
 * stopped after each test.
 */
package net.belteria.personalization

import android.app.Application
import kotlinx.coroutines.runBlocking
import net.belteria.common.error.CommonError
import net.belteria.common.util.DateTime
import net.belteria.personalization.data.AccessTokenRequestParameters
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.data.TokenResultParameters
import net.belteria.personalization.util.PersistentManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.AccountServer

@RunWith(RobolectricTestRunner::class)
class PersonalizationControllerTest {

    private val server = AccountServer().start()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The token endpoint lies under the server's base URL. grantType defaults to
     * authorization_code, and the test passes "password" to get a refused login.
     */
    private fun parameters(grantType: String = "authorization_code") = MainRequestParameters(
        baseUrl = server.baseUrl,
        client = "app",
        accessTokenRequestParameters = AccessTokenRequestParameters(server.baseUrl + "/token", grantType, "app-id", "secret", "app://login")
    )

    /** A manager as the plug-in builds one on "init", configured as Dart does next. */
    private fun manager() = PersonalizationController.create(app).apply { setMainRequestParameters(parameters()) }

    /** Rewrites the stored tokens, as time passing or a server forgetting them would leave them. */
    private fun storeChanged(login: LoginParameters, change: (TokenResultParameters) -> TokenResultParameters) =
        PersistentManager(app).setLoginParameters(login.copy(tokenResultParameters = change(login.tokenResultParameters)))

    /**
     * Stops the server started when this test instance was created.
     */
    @After
    fun stop() = server.stop()

    @Test
    fun aLoginPastItsExpiryHasStatus3() = runBlocking {
        val manager = manager()
        // login returns a triple whose first element holds the stored login parameters.
        val login = manager.login("code-1", "verifier").first!!
        // expiresAt is set one second before now, counted in whole seconds since 1970, and
        // getLoginStatus then reports 3.
        storeChanged(login) { it.copy(expiresAt = DateTime().secondsSince1970.toInt() - 1) }
        assertEquals(3, manager.getLoginStatus()!!.first)
    }

    @Test
    fun serverErrorsComeBackAsErrorValues() = runBlocking {
        // With grant type "password" the login is refused: no parameters, 2 as the second element,
        // and an error carrying the LoginFailed code.
        val refused = PersonalizationController.create(app).apply { setMainRequestParameters(parameters(grantType = "password")) }.login("code-3", "")
        assertEquals(null to 2, refused.first to refused.second)
        assertEquals(PersonalizationErrorCodes.LoginFailed.code, refused.third!!.code)

        val manager = manager()
        val login = manager.login("code-3", "").first!!
        storeChanged(login) { it.copy(token = "forgotten") }
        // With a token the server does not know, requestUserStatus gives no value and an error
        // whose JSON equals that of CommonError(401, "").
        assertEquals(null to CommonError(401, "").toJson(), manager.requestUserStatus().let { it.first to it.second!!.toJson() })
        storeChanged(login) { it.copy(refreshToken = "unknown") }
        assertEquals(PersonalizationErrorCodes.TokenRefreshmentFailed.code, manager.refreshToken().second!!.code)
        // The failed refresh leaves the stored refresh token as it was.
        assertEquals("unknown", PersistentManager(app).getLoginParameters()!!.tokenResultParameters.refreshToken)
    }
}
