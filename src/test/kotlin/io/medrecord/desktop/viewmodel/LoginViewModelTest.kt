/*
 * Tests LoginViewModel's automatic sign-in from a stored session and its external-provider sign-in
 * through a browser. Both run over SignInRig routes, and each test waits on the rig until the
 * screen, step or loading flag settles. For the provider flow, browser implements UrlLauncher. It
 * reads the redirect_uri from the opened URL and polls that local callback with a code until the
 * program's one-shot server answers, as a real browser redirect would.
 */
package io.medrecord.desktop.viewmodel

import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.http.parseQueryString
import io.medrecord.desktop.config.AppConfig
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.Screen
import io.medrecord.desktop.model.auth.LoginStep
import io.medrecord.desktop.state.SessionData
import io.medrecord.desktop.util.UrlLauncher
import io.medrecord.desktop.viewmodel.SignInRig.Reply
import kotlinx.coroutines.test.runTest
import java.io.IOException
import java.net.URI
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LoginViewModelTest {
    @AfterTest
    fun stopUpdatePoller() = SignInRig.release()

    /**
     * In a successful reply, the code in redirectUri feeds the token exchange and s-3 becomes the
     * session that is saved.
     */
    private val passed = """{"redirectUri":"http://localhost:12345/callback?code=c-2","session":"s-3","twoFactorStatus":"PASSED"}"""

    @Test
    fun aSavedSessionSignsInByItself() = runTest {
        val rig = SignInRig()
        rig.storage.save(SessionData("saved-s", "rt-saved"))
        rig.routes["/signin/session"] = { Reply(passed) }

        rig.login.initAutoLogin()
        rig.until { rig.appState.currentScreen == Screen.Home }
        // The stored session id is what /signin/session receives.
        assertEquals("saved-s", rig.field("/signin/session", "session"))
        assertEquals(listOf("/signin/session", "/oauth/token", "/token/whoami"), rig.paths())
        // The stored pair is replaced by the session from the reply and the refresh token from the
        // exchange.
        assertEquals(SessionData("s-3", "rt-1"), rig.storage.load())
    }

    @Test
    fun aSavedSessionTheServerRefusesShowsTheGenericErrorAndIsForgotten() = runTest {
        val rig = SignInRig()
        rig.storage.save(SessionData("stale-s", null))
        rig.routes["/signin/session"] = { Reply("""{"message":"Session not found"}""", HttpStatusCode.BadRequest) }

        rig.login.initAutoLogin()
        // A refusal sends the flow back to the option choice, shows the generic label instead of
        // the server's text, and deletes the stored session.
        rig.until { rig.loginFlow.step.value == LoginStep.ChooseOption }
        assertEquals(Labels.static("error.login.generic"), rig.appState.globalError)
        assertNull(rig.storage.load())
        assertEquals(Screen.Login, rig.appState.currentScreen)
    }

    /** Plays the browser: the sign-in page sends it back to the program's callback with a code. */
    private val browser = object : UrlLauncher {
        override suspend fun openUrl(url: String) {
            // The callback address is taken from the redirect_uri query parameter of the opened
            // sign-in URL.
            val callback = parseQueryString(URI(url).rawQuery)["redirect_uri"]
            thread {
                // The program starts its callback server only after opening the browser.
                repeat(400) {
                    try {
                        // A successful read ends the thread; a connection failure is an
                        // IOException and leads to another try.
                        URI("$callback?code=ms-code").toURL().readText()
                        return@thread
                    } catch (_: IOException) {
                        Thread.sleep(25)
                    }
                }
            }
        }
    }

    @Test
    fun microsoftSignInReachesHomeOrSendsAnUnlinkedAccountToThePortal() = runTest {
        val rig = SignInRig(browser)
        rig.routes["/signin/microsoft-redirect"] = {
            val callback = rig.field("/signin/microsoft-redirect", "callback_uri")!!
            Reply("""{"redirect_uri":"https://login.microsoft.example/authorize?redirect_uri=${callback.encodeURLParameter()}"}""")
        }
        // A var, so the second attempt can change the reply without registering the route again.
        var answer = Reply(passed)
        rig.routes["/signin/microsoft"] = { answer }

        rig.login.loginWithMicrosoft()
        rig.until { !rig.login.isLoading.value }
        assertEquals(Screen.Home, rig.appState.currentScreen)
        assertEquals("ms-code", rig.field("/signin/microsoft", "auth_code"))
        // The call that carries the code names AppConfig.redirectUri as its callback_uri.
        assertEquals(AppConfig.redirectUri, rig.field("/signin/microsoft", "callback_uri"))
        assertEquals(listOf("/signin/microsoft-redirect", "/signin/microsoft", "/oauth/token", "/token/whoami"), rig.paths())

        // The one-shot callback server has stopped: its threads have ended and the port is free.
        rig.until { Thread.getAllStackTraces().keys.none { it.name.startsWith("eventLoopGroupProxy") } }

        // A 202 reply carrying a provider user id and email, with no redirect, leaves the flow at
        // MicrosoftAtBrowser instead of Home.
        answer = Reply("""{"microsoft_user_id":"m-1","email":"new@clinic.example"}""", HttpStatusCode.Accepted)
        rig.login.loginWithMicrosoft()
        rig.until { !rig.login.isLoading.value }
        assertEquals(LoginStep.MicrosoftAtBrowser, rig.loginFlow.step.value)
    }
}
