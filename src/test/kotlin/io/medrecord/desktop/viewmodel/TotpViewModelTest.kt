/*
 * Signs in with a password whose answer demands TOTP verification, then drives TotpViewModel
 * against the codecheck route to see how a wrong code, a right code and another failure move the
 * login flow, the screen and the global error. The rig is built per test instance, and
 * SignInRig.release stops the update poller a sign-in started.
 */
package io.medrecord.desktop.viewmodel

import io.ktor.http.HttpStatusCode
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.Screen
import io.medrecord.desktop.model.auth.LoginData
import io.medrecord.desktop.model.auth.LoginStep
import io.medrecord.desktop.model.auth.TotpStep
import io.medrecord.desktop.viewmodel.SignInRig.Reply
import kotlinx.coroutines.test.runTest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class TotpViewModelTest {
    @AfterTest
    fun stopUpdatePoller() = SignInRig.release()

    private val rig = SignInRig().apply {
        // The answer carries a redirect code, a session and the TOTP requirement: codecheck must
        // send the session, and the token exchange must use the code.
        routes["/signin/password"] = {
            Reply("""{"redirectUri":"http://localhost:12345/callback?code=pre-totp","session":"s-2","twoFactorStatus":"TOTP_VERIFICATION_REQUIRED"}""")
        }
    }

    private suspend fun signInToTheCodeStep(): TotpStep {
        // Starts from the credentials step, where the password login begins.
        rig.loginFlow.goTo(LoginStep.Credentials)
        rig.credentials.login(LoginData("totp@clinic.example", "Secret-123"), rememberMe = false)
        // Returns once the login flow has moved to the TOTP step, with the TOTP sub-step it
        // reached.
        rig.until { rig.loginFlow.step.value == LoginStep.Totp }
        return rig.totpFlow.step.value
    }

    private suspend fun verify(code: String, step: TotpStep) {
        // The cast throws unless the step is Verification.
        rig.totp.verify(code, (step as TotpStep.Verification).pending)
        rig.until { !rig.totp.isLoading.value }
    }

    @Test
    fun aWrongCodeStaysOnTheStepAndTheRightOneCompletesWithTheCodeIssuedBefore() = runTest {
        // Only code 123456 with session s-2 passes; any other request gets a 400 with the
        // wrong-code message.
        rig.routes["/verification/totp/codecheck"] = {
            if (""""code":"123456"""" in it.body && """"session":"s-2"""" in it.body) Reply("{}")
            else Reply("""{"message":"Verification code is wrong or TOTP is not set for user"}""", HttpStatusCode.BadRequest)
        }
        val step = signInToTheCodeStep()
        // No TOTP call yet: signing in stops at the code step after the password request.
        assertEquals(listOf("/signin/password"), rig.paths())

        verify("000000", step)
        assertEquals(Labels.static("error.totp.verification.incorrect"), rig.appState.globalError)
        assertEquals(LoginStep.Totp, rig.loginFlow.step.value)

        verify("123456", step)
        assertEquals(Screen.Home, rig.appState.currentScreen)
        // The token exchange uses the code from the password answer, not the TOTP code.
        assertEquals("pre-totp", rig.form("/oauth/token")["code"])
        assertEquals(
            listOf("/verification/totp/codecheck", "/verification/totp/codecheck", "/oauth/token", "/token/whoami"),
            rig.paths().drop(1),
        )

        // A second sign-in in the same test, now answered with a setup requirement, reaches the
        // Setup sub-step.
        rig.routes["/signin/password"] = { Reply("""{"twoFactorStatus":"TOTP_SETUP_REQUIRED"}""") }
        assertEquals(TotpStep.Setup, signInToTheCodeStep())
    }

    @Test
    fun anyOtherCodeCheckFailureShowsItAndReturnsToTheSignInOptions() = runTest {
        // A 400 whose message is not the wrong-code one.
        rig.routes["/verification/totp/codecheck"] = {
            Reply("""{"message":"Access token is invalid or expired"}""", HttpStatusCode.BadRequest)
        }

        verify("123456", signInToTheCodeStep())
        assertEquals(Labels.static("error.login.token.expired"), rig.appState.globalError)
        assertEquals(LoginStep.ChooseOption, rig.loginFlow.step.value)
        assertEquals(Screen.Login, rig.appState.currentScreen)
    }
}
