/*
 * Routes the UI between the login flow and the rest of the app, based on appState.currentScreen.
 * On the Login screen, only the login and TOTP flow states and their view models are handed to
 * LoginScreen. Every other screen goes to AppScreenSwitcher, together with the online and
 * recording flags and three callbacks. Those callbacks wrap starting and stopping the websocket
 * and fetching translations. The view models and coroutine scope come from the caller; this
 * composable only passes them along and builds the callbacks.
 */
package io.medrecord.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import io.medrecord.desktop.model.Screen
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.TotpFlowState
import io.medrecord.desktop.ui.layout.AppScreenSwitcher
import io.medrecord.desktop.ui.screens.login.LoginScreen
import io.medrecord.desktop.viewmodel.AppointmentViewModel
import io.medrecord.desktop.viewmodel.ConversationMappingViewModel
import io.medrecord.desktop.viewmodel.CredentialsLoginViewModel
import io.medrecord.desktop.viewmodel.LoginViewModel
import io.medrecord.desktop.viewmodel.TotpViewModel
import io.medrecord.desktop.viewmodel.TranslationViewModel
import io.medrecord.desktop.viewmodel.UserViewModel
import io.medrecord.desktop.viewmodel.WebSocketViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
fun AppContent(
    appState: AppState,
    loginFlowState: LoginFlowState,
    totpFlowState: TotpFlowState,
    loginViewModel: LoginViewModel,
    credentialsLoginViewModel: CredentialsLoginViewModel,
    totpViewModel: TotpViewModel,
    appointmentViewModel: AppointmentViewModel,
    userViewModel: UserViewModel,
    conversationMappingViewModel: ConversationMappingViewModel,
    translationViewModel: TranslationViewModel,
    currentVolumeLevelState: State<Float>,
    webSocketViewModel: WebSocketViewModel,
    coroutineScope: CoroutineScope
) {
    // Only Screen.Login is matched explicitly, so any other Screen subtype, including ones added
    // later, falls into the else branch and reaches AppScreenSwitcher.
    when (appState.currentScreen) {
        is Screen.Login -> {
            LoginScreen(
                loginFlowState = loginFlowState,
                totpFlowState = totpFlowState,
                loginViewModel = loginViewModel,
                credentialsLoginViewModel = credentialsLoginViewModel,
                totpViewModel = totpViewModel
            )
        }
        else -> {
            // The remember keys keep the same lambda instance across recompositions, so
            // AppScreenSwitcher gets a stable callback; a new lambda is built only when
            // webSocketViewModel or coroutineScope changes.
            val maybeStartWebSocket: () -> Unit = remember(webSocketViewModel, coroutineScope) {
                { webSocketViewModel.maybeStartWebSocket(coroutineScope) {} }
            }
            // Keyed only on translationViewModel, because the id arrives as the lambda's argument
            // on each call.
            val handleDynamicTranslation: (String) -> Unit = remember(translationViewModel) {
                { id: String -> translationViewModel.fetchTranslations(id) }
            }
            // Uses the same keys as maybeStartWebSocket, so both websocket callbacks run against
            // the same view model and scope.
            val stopWebSocket: () -> Unit = remember(webSocketViewModel, coroutineScope) {
                { webSocketViewModel.stopWebSocket(coroutineScope) }
            }
            // isOnline and isRecording are read from appState during this composition and passed
            // down as values, not as state holders.
            AppScreenSwitcher(
                isOnline = appState.isOnline,
                isRecording = appState.audioCaptureState.isRecording,
                appointmentViewModel = appointmentViewModel,
                userViewModel = userViewModel,
                conversationMappingViewModel = conversationMappingViewModel,
                translationViewModel = translationViewModel,
                currentVolumeLevelState = currentVolumeLevelState,
                maybeStartWebSocket = maybeStartWebSocket,
                handleDynamicTranslation = handleDynamicTranslation,
                stopWebSocket = stopWebSocket
            )
        }
    }
}
