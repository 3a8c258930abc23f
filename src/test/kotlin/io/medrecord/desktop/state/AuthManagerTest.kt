/*
 * Tests that logout after a remembered password sign-in returns to the sign-in options. It clears
 * the access token and user id in SessionManager and deletes the saved session file. The sign-in
 * goes through SignInRig's scripted password route, and the test waits for the Home screen before
 * logging out.
 */
package io.medrecord.desktop.state

import io.medrecord.desktop.model.Screen
import io.medrecord.desktop.model.auth.LoginData
import io.medrecord.desktop.model.auth.LoginStep
import io.medrecord.desktop.viewmodel.SignInRig
import io.medrecord.desktop.viewmodel.SignInRig.Reply
import kotlinx.coroutines.test.runTest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AuthManagerTest {
    @AfterTest
    fun stopUpdatePoller() = SignInRig.release()

    @Test
    fun logoutReturnsToTheSignInOptionsAndForgetsTheSession() = runTest {
        val rig = SignInRig()
        // The reply carries a redirect with an authorization code and a session id, with
        // two-factor disabled, so sign-in completes without a second step.
        rig.routes["/signin/password"] = {
            Reply("""{"redirectUri":"http://localhost:12345/callback?code=c-1","session":"s-1","twoFactorStatus":"DISABLED"}""")
        }
        // rememberMe is true so a session file is written, which logout must then delete.
        rig.credentials.login(LoginData("anna@clinic.example", "Secret-123"), rememberMe = true)
        rig.until { rig.appState.currentScreen == Screen.Home }
        assertTrue(rig.sessionFile.exists())

        // Logout takes effect before it returns, so the assertions below do not wait.
        rig.authManager.logout()
        assertEquals(Screen.Login, rig.appState.currentScreen)
        assertEquals(LoginStep.ChooseOption, rig.loginFlow.step.value)
        assertNull(SessionManager.accessToken)
        assertNull(SessionManager.userId)
        assertFalse(rig.sessionFile.exists())
    }
}
