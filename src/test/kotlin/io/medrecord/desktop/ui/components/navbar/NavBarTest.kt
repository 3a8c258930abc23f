/*
 * Drives two pieces of the navigation bar through Compose UI tests: the audio-capture switch and
 * the profile menu's logout. The first test renders NavBar over a real AppState. It checks that
 * each click flips the switch's semantics and also writes through setAudioCaptureEnabled into
 * audioCaptureState, leaving the microphone name as it was. The second test holds logout inside a
 * STOMP stub whose stopConnection waits on a deferred gate. That lets it check that the menu
 * closes while the teardown is still running, then open the gate and wait for the access token to
 * clear.
 */
package io.medrecord.desktop.ui.components.navbar

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import io.medrecord.desktop.api.StompConnectionService
import io.medrecord.desktop.handler.StompConnectionManager
import io.medrecord.desktop.helper.WindowsSecureStorageHelper
import io.medrecord.desktop.model.event.AppointmentEvent
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.AudioCaptureState
import io.medrecord.desktop.state.AuthManager
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.state.SessionStorage
import io.medrecord.desktop.util.DesktopUrlLauncher
import io.medrecord.desktop.viewmodel.talksAppState
import java.io.File
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CompletableDeferred

@OptIn(ExperimentalTestApi::class)
class NavBarTest {
    @Test
    fun audioCaptureSwitchTurnsCaptureOffAndOn() = runComposeUiTest {
        val appState = talksAppState()
        // The microphone name is set so the later equality check can show that toggling capture
        // leaves the other field of AudioCaptureState unchanged.
        appState.setMicrophoneName("USB mic")
        val authManager = AuthManager(appState, LoginFlowState(), SessionStorage(WindowsSecureStorageHelper))
        setContent {
            MaterialTheme {
                // Wired as AppRoot wires it.
                NavBar(
                    isAudioCaptureEnabled = appState.audioCaptureState.isAudioCaptureEnabled,
                    authManager = authManager,
                    onCheckedChange = { appState.setAudioCaptureEnabled(it) },
                    showUpdateAvailableInfo = {}, markRestartRequired = {}, setVersionUpdateInfo = {},
                    setRestartReminderDismissed = {}, showError = {}, showDismissableInfo = {},
                )
            }
        }

        // onNode expects exactly one match, so the test fails if NavBar exposes no toggleable node
        // or more than one.
        val switch = onNode(isToggleable())
        // The initial assertIsOn shows capture starts enabled in talksAppState, so the first click
        // turns it off.
        switch.assertIsOn().performClick()
        switch.assertIsOff()
        assertEquals(AudioCaptureState(isAudioCaptureEnabled = false, microphoneName = "USB mic"), appState.audioCaptureState)
        switch.performClick()
        switch.assertIsOn()
        assertEquals(true, appState.audioCaptureState.isAudioCaptureEnabled)
    }

    @Test
    fun logoutLetsTheMenuCloseWhileItRuns() = runComposeUiTest {
        val gate = CompletableDeferred<Unit>()
        // Opens the gate after a while in any case, so a click that holds the UI thread returns.
        thread(isDaemon = true) { Thread.sleep(5_000); gate.complete(Unit) }
        val slowStomp = object : StompConnectionService {
            override suspend fun initConnection(onEvent: (AppointmentEvent) -> Unit) {}
            override fun isConnected() = true
            // Every logout suspends here until the gate completes, which keeps the logout in
            // flight while the menu is checked.
            override suspend fun stopConnection(isIntentional: Boolean) = gate.await()
            override suspend fun send(destination: String, data: Any) {}
        }
        // The session file is placed in a fresh temporary directory, so this test's logout writes
        // only there.
        val storage = SessionStorage(WindowsSecureStorageHelper).apply { sessionFile = File(createTempDirectory().toFile(), "s.json") }
        val authManager = AuthManager(AppState(DesktopUrlLauncher(), StompConnectionManager(slowStomp)), LoginFlowState(), storage)
        // A token is set so the final wait can see logout clear it to null.
        SessionManager.accessToken = "at-1"
        setContent { MaterialTheme { ProfileDropdown(authManager, {}, {}, {}, {}, {}, {}) } }

        onNodeWithText("Profile").performClick()
        onNodeWithText("Logout").performClick()
        // The gate is still closed, so logout is still suspended in stopConnection when the next
        // line checks that the menu has already gone.
        assertFalse(gate.isCompleted)
        onNodeWithText("Logout").assertDoesNotExist()
        // Opening the gate lets stopConnection return; the timer thread's later complete then just
        // returns false.
        gate.complete(Unit)
        waitUntil { SessionManager.accessToken == null }
    }
}
