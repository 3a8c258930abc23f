/*
 * Tests the HTTP client's 401 handling through SignInRig, whose routes map paths to scripted
 * replies and record each request. A 401 triggers one refresh-token exchange and one retry with
 * the new token. A failed refresh logs the user out and clears the stored session. A retry that is
 * refused again fails without a second refresh.
 */
package io.medrecord.desktop.network

import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode
import io.medrecord.desktop.api.TokenApiService
import io.medrecord.desktop.model.Screen
import io.medrecord.desktop.model.auth.LoginStep
import io.medrecord.desktop.state.SessionData
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.viewmodel.SignInRig
import io.medrecord.desktop.viewmodel.SignInRig.Reply
import kotlinx.coroutines.test.runTest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class HttpClientProviderTest {
    /**
     * SignInRig.release runs after each test so nothing started by a rig carries into the next
     * test.
     */
    @AfterTest
    fun stopUpdatePoller() = SignInRig.release()

    @Test
    fun a401IsRefreshedOnceAndRetriedAndAFailedRefreshLogsOut() = runTest {
        val rig = SignInRig()
        // Marking the user signed in gives the failed refresh below a logged-in state to leave.
        rig.appState.onLoginSuccess()
        SessionManager.accessToken = "at-old"
        SessionManager.refreshToken = "rt-old"
        rig.storage.save(SessionData("s-1", "rt-old"))
        // whoami accepts only the refreshed token, so the first call with at-old is answered 401.
        rig.routes["/token/whoami"] = {
            if (it.authorization == "Bearer at-new") Reply("""{"id":"user-1"}""") else Reply("{}", HttpStatusCode.Unauthorized)
        }
        rig.routes["/oauth/token"] = { Reply("""{"access_token":"at-new","refresh_token":"rt-new"}""") }

        assertEquals("user-1", TokenApiService(rig.client).whoAmI().id)
        // Sequence: the rejected call, one refresh, then the retried call.
        assertEquals(listOf("/token/whoami", "/oauth/token", "/token/whoami"), rig.paths())
        assertEquals("refresh_token", rig.form("/oauth/token")["grant_type"])
        assertEquals("rt-old", rig.form("/oauth/token")["refresh_token"])
        assertEquals("at-new", SessionManager.accessToken)
        // The stored session keeps its session id and swaps in the new refresh token.
        assertEquals(SessionData("s-1", "rt-new"), rig.storage.load())

        SessionManager.accessToken = "at-expired"
        // The next 401 leads to a refresh that now fails with 400, so the original call throws.
        rig.routes["/oauth/token"] = { Reply("""{"message":"Refresh token expired"}""", HttpStatusCode.BadRequest) }
        assertFailsWith<ClientRequestException> { TokenApiService(rig.client).whoAmI() }
        // Logout after a failed refresh finishes asynchronously, so the test waits for the Login
        // screen.
        rig.until { rig.appState.currentScreen == Screen.Login }
        assertEquals(LoginStep.ChooseOption, rig.loginFlow.step.value)
        assertNull(SessionManager.refreshToken)
        assertNull(rig.storage.load())
        // drop(3) skips the first exchange. After the failed refresh there is no retry of whoami.
        assertEquals(listOf("/token/whoami", "/oauth/token"), rig.paths().drop(3))
    }

    @Test
    fun aRetryRefusedAgainFailsWithoutAnotherRefresh() = runTest {
        val rig = SignInRig()
        SessionManager.accessToken = "at-old"
        SessionManager.refreshToken = "rt-old"
        // whoami rejects every token, so even the retry after a successful refresh fails.
        rig.routes["/token/whoami"] = { Reply("{}", HttpStatusCode.Unauthorized) }
        rig.routes["/oauth/token"] = { Reply("""{"access_token":"at-new","refresh_token":"rt-new"}""") }

        assertFailsWith<ClientRequestException> { TokenApiService(rig.client).whoAmI() }
        // Only one refresh happens. The retried 401 is thrown to the caller instead of starting
        // another refresh.
        assertEquals(listOf("/token/whoami", "/oauth/token", "/token/whoami"), rig.paths())
    }
}
