package io.medrecord.desktop.ui.components.navbar

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import io.medrecord.desktop.helper.WindowsSecureStorageHelper
import io.medrecord.desktop.state.AudioCaptureState
import io.medrecord.desktop.state.AuthManager
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.SessionStorage
import io.medrecord.desktop.viewmodel.talksAppState
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class NavBarTest {
    @Test
    fun audioCaptureSwitchTurnsCaptureOffAndOn() = runComposeUiTest {
        val appState = talksAppState()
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

        val switch = onNode(isToggleable())
        switch.assertIsOn().performClick()
        switch.assertIsOff()
        assertEquals(AudioCaptureState(isAudioCaptureEnabled = false, microphoneName = "USB mic"), appState.audioCaptureState)
        switch.performClick()
        switch.assertIsOn()
        assertEquals(true, appState.audioCaptureState.isAudioCaptureEnabled)
    }
}
