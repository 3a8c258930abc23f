/*
 * Root composable that resolves the app's shared state holders and view models from Koin and
 * passes them to the screen content inside the themed shell. It builds one offline-audio flush
 * handler per composition instance. The handler gets the offline folder, the uploader, network and
 * WebSocket checks, the recording flag and a 5-second check interval. A launched effect calls
 * start() on it when App enters composition, and a disposable effect calls stop() when App leaves.
 */
package io.medrecord.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import io.medrecord.desktop.helper.isNetworkAvailable
import io.medrecord.desktop.helper.OfflineAudioFlushHandler
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.TotpFlowState
import io.medrecord.desktop.ui.layout.AppRoot
import io.medrecord.desktop.ui.theme.AppTheme
import io.medrecord.desktop.viewmodel.AppointmentViewModel
import io.medrecord.desktop.viewmodel.ConversationMappingViewModel
import io.medrecord.desktop.viewmodel.CredentialsLoginViewModel
import io.medrecord.desktop.viewmodel.LoginViewModel
import io.medrecord.desktop.viewmodel.TotpViewModel
import io.medrecord.desktop.viewmodel.TranslationViewModel
import io.medrecord.desktop.viewmodel.UserViewModel
import io.medrecord.desktop.viewmodel.WebSocketViewModel
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.compose.koinInject
import java.io.File

@Preview
@Composable
fun App() {
    val appState = koinInject<AppState>()
    val loginFlowState = koinInject<LoginFlowState>()
    val totpFlowState = koinInject<TotpFlowState>()
    val loginViewModel = koinInject<LoginViewModel>()
    val credentialsLoginViewModel = koinInject<CredentialsLoginViewModel>()
    val totpViewModel = koinInject<TotpViewModel>()
    val appointmentViewModel = koinInject<AppointmentViewModel>()
    val userViewModel = koinInject<UserViewModel>()
    val conversationMappingViewModel = koinInject<ConversationMappingViewModel>()
    val webSocketViewModel = koinInject<WebSocketViewModel>()
    val translationViewModel = koinInject<TranslationViewModel>()
    // Wrapping derivedStateOf in remember keeps one state object across recompositions; its value
    // is recomputed from appState.currentVolumeLevel when that is read.
    val currentVolumeLevelState = remember { derivedStateOf { appState.currentVolumeLevel } }
    val coroutineScope = rememberCoroutineScope()

    // The handler gets lambdas rather than values, so each check reads live state when called; for
    // example, isRecording can change long after construction.
    val offlineFlushHandler = remember {
        // Only the path is built here; java.io.File does not create the folder.
        val dir = File(System.getProperty("user.home"), "HealthTalkOfflineAudio")
        OfflineAudioFlushHandler(
            appState = appState,
            offlineFolder = dir,
            audioUploaderProvider = { appointmentViewModel.audioUploadingUseCase.offlineAudioUploader },
            isNetworkAvailable = { isNetworkAvailable("https://consultation-service.example") },
            isWebSocketOpen = { webSocketViewModel.isWebsocketOpen() },
            maybeStartWebSocket = { scope, cb -> webSocketViewModel.maybeStartWebSocket(scope, cb) },
            stopWebSocket = { scope -> webSocketViewModel.stopWebSocket(scope) },
            isAppointmentActive = { appState.audioCaptureState.isRecording },
            checkIntervalMs = 5_000L,
            uploadingUseCase = appointmentViewModel.audioUploadingUseCase,
            appointmentViewModel = appointmentViewModel
        )
    }

    // The Unit key never changes, so start() runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        offlineFlushHandler.start()
    }

    DisposableEffect(Unit) {
        // Runs when App leaves composition.
        onDispose {
            offlineFlushHandler.stop()
        }
    }

    // The theme wraps the shell too, so the navbar, snackbars and overlay use the app's colours.
    AppTheme(appState = appState) {
        AppRoot(appState = appState) {
            // coroutineScope comes from rememberCoroutineScope, so coroutines launched in it are
            // cancelled when App leaves composition.
            AppContent(
                appState, loginFlowState, totpFlowState, loginViewModel, credentialsLoginViewModel, totpViewModel,
                appointmentViewModel, userViewModel, conversationMappingViewModel, translationViewModel, currentVolumeLevelState,
                webSocketViewModel, coroutineScope
            )
        }
    }
}
