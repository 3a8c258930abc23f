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

/**
 * Holds the shared state and view models so each recomposition reuses the same instances instead
 * of building new ones.
 */
class AppContent(
    private val appState: AppState,
    private val loginFlowState: LoginFlowState,
    private val totpFlowState: TotpFlowState,
    private val loginViewModel: LoginViewModel,
    private val credentialsLoginViewModel: CredentialsLoginViewModel,
    private val totpViewModel: TotpViewModel,
    private val appointmentViewModel: AppointmentViewModel,
    private val userViewModel: UserViewModel,
    private val conversationMappingViewModel: ConversationMappingViewModel,
    private val translationViewModel: TranslationViewModel,
    private val currentVolumeLevelState: State<Float>,
    private val webSocketViewModel: WebSocketViewModel,
    private val coroutineScope: CoroutineScope
) {
    @Composable
    operator fun invoke() {
        // Only the Login screen is handled here; every other screen goes through
        // AppScreenSwitcher, so a new screen needs no branch unless it bypasses that switcher.
        when (appState.currentScreen) {
            is Screen.Login -> LoginScreen(
                loginFlowState,
                totpFlowState,
                loginViewModel,
                credentialsLoginViewModel,
                totpViewModel
            )

            else -> {
                // Read once per recomposition and passed down as plain values, so the switcher
                // gets fresh values whenever this content recomposes.
                val isOnline = appState.isOnline
                val isRecording = appState.audioCaptureState.isRecording
                // Remembered so the lambda keeps its identity across recompositions; a new lambda
                // each time would make AppScreenSwitcher see a changed parameter and recompose.
                val onMaybeStartWebSocket: () -> Unit = remember(webSocketViewModel, coroutineScope) {
                    { webSocketViewModel.maybeStartWebSocket(coroutineScope) }
                }
                // Same reason as above; the lambda is rebuilt only if the translation view model
                // instance changes.
                val onFetchTranslations: (String) -> Unit = remember(translationViewModel) {
                    { id: String -> translationViewModel.fetchTranslations(id) }
                }

                AppScreenSwitcher(
                    isOnline = isOnline,
                    isRecording = isRecording,
                    appointmentViewModel = appointmentViewModel,
                    userViewModel = userViewModel,
                    conversationMappingViewModel = conversationMappingViewModel,
                    translationViewModel = translationViewModel,
                    currentVolumeLevelState = currentVolumeLevelState,
                    onMaybeStartWebSocket = onMaybeStartWebSocket,
                    onFetchTranslations = onFetchTranslations
                )
            }
        }
    }
}
