/*
 * Drives CredentialsLoginViewModel through a SignInRig whose routes map server paths to canned
 * replies and whose calls record each request. signIn submits an email and password with
 * rememberMe, then waits until isLoading drops, so each assertion sees a finished attempt. The
 * tests cover a rejected password, a full sign-in through code exchange and whoami into Home with
 * the session saved, and a reply with ACCESS_DENIED status that stops at the first step.
 */
package io.medrecord.desktop.viewmodel

import io.ktor.http.HttpStatusCode
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.Screen
import io.medrecord.desktop.model.auth.LoginData
import io.medrecord.desktop.model.auth.LoginStep
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.viewmodel.SignInRig.Reply
import kotlinx.coroutines.test.runTest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CredentialsLoginViewModelTest {
    @AfterTest
    fun stopUpdatePoller() = SignInRig.release()

    /**
     * Each test starts at the credentials step, as if email sign-in had already been chosen.
     */
    private val rig = SignInRig().apply { loginFlow.goTo(LoginStep.Credentials) }

    private suspend fun signIn(password: String) {
        rig.credentials.login(LoginData("anna@clinic.example", password), rememberMe = true)
        rig.until { !rig.credentials.isLoading.value }
    }

    @Test
    fun wrongPasswordShowsItsLabelAndTheRightOneReachesHomeAndIsRemembered() = runTest {
        rig.routes["/signin/password"] = {
            if (""""password":"Secret-123"""" in it.body) {
                Reply("""{"redirectUri":"http://localhost:12345/callback?code=c-1","session":"s-1","twoFactorStatus":"PASSED"}""")
            } else {
                Reply("""{"message":"Invalid username/password"}""", HttpStatusCode.BadRequest)
            }
        }

        signIn("wrong")
        assertEquals(Labels.static("error.login.invalid.username.password"), rig.appState.globalError)
        // A failed attempt keeps both the step and the screen, so a retry goes through the same
        // form.
        assertEquals(LoginStep.Credentials, rig.loginFlow.step.value)
        assertEquals(Screen.Login, rig.appState.currentScreen)

        signIn("Secret-123")
        assertEquals(Screen.Home, rig.appState.currentScreen)
        // Both password attempts reach the server, and only the second continues to the token
        // exchange and whoami.
        assertEquals(listOf("/signin/password", "/signin/password", "/oauth/token", "/token/whoami"), rig.paths())
        assertEquals("anna@clinic.example", rig.field("/signin/password", "email"))
        // The exchanged code is the one taken from the redirectUri query of the password reply.
        assertEquals("c-1", rig.form("/oauth/token")["code"])
        // whoami is sent with the access token issued by the exchange.
        assertEquals("Bearer at-1", rig.calls.last().authorization)
        assertEquals("user-1", SessionManager.userId)
        // With rememberMe set, the session id from the password reply is persisted.
        assertEquals("s-1", rig.storage.load()?.session)
    }

    @Test
    fun accessDeniedStopsTheSignInWithTheServersMessage() = runTest {
        rig.routes["/signin/password"] = {
            Reply("""{"status":"ACCESS_DENIED","message":"Account blocked by your clinic","session":"s-1"}""")
        }

        signIn("Secret-123")
        assertEquals("Account blocked by your clinic", rig.appState.globalError)
        // ACCESS_DENIED ends the flow before any token request, and nothing is stored even though
        // the reply carries a session.
        assertEquals(listOf("/signin/password"), rig.paths())
        assertEquals(Screen.Login, rig.appState.currentScreen)
        assertNull(rig.storage.load())
    }
}
