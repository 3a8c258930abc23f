package io.medrecord.desktop.viewmodel

import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.helper.ErrorLogger
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.MicrosoftSignInResult
import io.medrecord.desktop.model.auth.LoginStep
import io.medrecord.desktop.model.auth.SignInResult
import io.medrecord.desktop.model.auth.TotpStep
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.AuthManager
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.state.SessionStorage
import io.medrecord.desktop.state.TotpFlowState
import io.medrecord.desktop.usecase.AutoLoginUseCase
import io.medrecord.desktop.usecase.MicrosoftLoginUseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LoginViewModel(
    private val appState: AppState,
    private val loginFlowState: LoginFlowState,
    private val totpFlowState: TotpFlowState,
    private val autoLoginUseCase: AutoLoginUseCase,
    private val microsoftLoginUseCase: MicrosoftLoginUseCase,
    private val sessionStorage: SessionStorage,
    private val authManager: AuthManager,
    coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later login attempts can
     * still run.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + coroutineDispatcher)

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    fun initAutoLogin() {
        loginFlowState.goTo(LoginStep.AutoLogin)

        coroutineScope.launch {
            val saved = sessionStorage.load()

            // With no stored session, or a blank one, auto-login is skipped and the user is logged
            // out.
            if (saved == null || saved.session.isBlank()) {
                authManager.logout()

                return@launch
            }

            // Any exception from storing the refresh token or from the auto-login call shows a
            // generic error, logs the user out and logs the failure; the loading indicator is
            // hidden in every case.
            try {
                SessionManager.setRefreshToken(saved.refreshToken)

                val result = autoLoginUseCase.login(saved.session)

                // A non-success result sends the user back to choosing a login option; on success
                // the step is left unchanged here.
                if (result !is SignInResult.Success) {
                    loginFlowState.goTo(LoginStep.ChooseOption)
                }
            } catch (e: Exception) {
                appState.showError(
                    Labels.static("error.login.generic")
                )

                authManager.logout()

                ErrorLogger.logAsync("Auto Login Error:  $e")
            } finally {
                appState.hideLoading()
            }
        }
    }

    fun goToCredentials() {
        loginFlowState.goTo(LoginStep.Credentials)
    }

    fun loginWithMicrosoft() {
        _isLoading.value = true

        coroutineScope.launch {
            try {
                when (val microsoftResult = microsoftLoginUseCase.login()) {
                    is MicrosoftSignInResult.Success -> {
                        when (val result = microsoftResult.data) {
                            is SignInResult.Success -> Unit

                            is SignInResult.RequireTotpVerification -> {
                                // The TOTP step is set before switching the login flow to Totp, so
                                // the TOTP screen already has its step when it is shown.
                                totpFlowState.goTo(TotpStep.Verification(result.pending))

                                loginFlowState.goTo(LoginStep.Totp)
                            }

                            is SignInResult.RequireTotpSetup -> {
                                totpFlowState.goTo(TotpStep.Setup)

                                loginFlowState.goTo(LoginStep.Totp)
                            }
                        }
                    }

                    is MicrosoftSignInResult.NoUser -> {
                        // No matching user means the flow moves on to the browser-based Microsoft
                        // step.
                        loginFlowState.goTo(LoginStep.MicrosoftAtBrowser)
                    }
                }
            } catch (e: Exception) {
                handleException(appState, e, "error.microsoft.auth.failed")
            } finally {
                // Cleared in finally so the indicator never stays on after a failure or
                // cancellation.
                _isLoading.value = false
            }
        }
    }

    fun openMicrosoftSetupInBrowser() {
        coroutineScope.launch {
            appState.openUrlSafe(
                "https://portal.example",
                "microsoft.go.to.browser.info",
            )
        }
    }

    /**
     * Cancels every coroutine started here; the scope cannot be reused after this.
     */
    fun dispose() {
        coroutineScope.cancel()
    }
}
