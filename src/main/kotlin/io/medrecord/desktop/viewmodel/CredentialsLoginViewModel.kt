/*
 * Runs credentials sign-in for the UI. login starts the use case call on a background scope,
 * exposes a loading flag, and sends each sign-in result to a success event, a TOTP step in the
 * login flow, or an error message. dispose cancels any work still running.
 */
package io.medrecord.desktop.viewmodel

import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.auth.LoginData
import io.medrecord.desktop.model.auth.LoginStep
import io.medrecord.desktop.model.auth.SignInResult
import io.medrecord.desktop.model.auth.TotpStep
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.TotpFlowState
import io.medrecord.desktop.usecase.CredentialsLoginUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CredentialsLoginViewModel(
    private val appState: AppState,
    private val loginFlowState: LoginFlowState,
    private val totpFlowState: TotpFlowState,
    private val credentialsLoginUseCase: CredentialsLoginUseCase,
) {
    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later login attempts can
     * still start.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    /**
     * There is no replay, so a success emitted while nothing collects is dropped.
     */
    private val _loginSuccess = MutableSharedFlow<Unit>()
    val loginSuccess: SharedFlow<Unit> = _loginSuccess

    fun cancelLogin() {
        // Navigate back to the options "page"
        loginFlowState.goTo(LoginStep.ChooseOption)
    }

    fun login(data: LoginData, rememberMe: Boolean) {
        // This is set before the launch so loading shows at once, and only the finally block
        // clears it.
        _isLoading.value = true
        coroutineScope.launch {
            try {
                when (val result = credentialsLoginUseCase.login(data, rememberMe)) {
                    is SignInResult.Success -> {
                        _loginSuccess.emit(Unit)
                    }
                    is SignInResult.RequireTotpVerification -> {
                        // Navigate to the TOTP step
                        totpFlowState.goTo(TotpStep.Verification(result.pending))
                        // The TOTP step is set first, so when the login flow switches to
                        // LoginStep.Totp its inner step already holds Verification with the
                        // pending data.
                        loginFlowState.goTo(LoginStep.Totp)
                    }

                    is SignInResult.RequireTotpSetup -> {
                        // Navigate to the TOTP step
                        totpFlowState.goTo(TotpStep.Setup)
                        loginFlowState.goTo(LoginStep.Totp)
                    }
                    is SignInResult.Error -> {
                        // A null message falls back to the generic login label.
                        appState.showError(
                            result.message
                                ?: Labels.static("error.login.generic")
                        )
                    }
                }

            } catch (e: Exception) {
                appState.handleException(e, "error.login.generic")
            } finally {
                // This runs on success, error and cancellation alike, so the loading flag is
                // cleared even when the coroutine is cancelled.
                _isLoading.value = false
            }
        }
    }

    fun dispose() {
        coroutineScope.cancel()
    }
}
