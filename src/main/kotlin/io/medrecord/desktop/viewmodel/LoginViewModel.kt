/*
 * Drives the login screen by restoring a saved session at startup, starting Microsoft sign-in and
 * moving the flow between login steps. Each action launches in one coroutine scope, and dispose()
 * cancels that scope. Sign-in results become LoginFlowState and TotpFlowState steps, and errors go
 * to AppState. Microsoft sign-in reports progress through isLoading, while auto-login ends by
 * calling AppState's hideLoading.
 */
package io.medrecord.desktop.viewmodel

import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.helper.LogHelper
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
    coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other running jobs.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + coroutineDispatcher)

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    fun initAutoLogin() {
        // The step is set synchronously, before the coroutine starts, so the auto-login step is
        // shown at once.
        loginFlowState.goTo(LoginStep.AutoLogin)
        coroutineScope.launch {
            val sessionData = sessionStorage.load()
            // A missing or blank session ends the attempt with a logout, before any login call is
            // made.
            if (sessionData == null || sessionData.session.isBlank()) {
                authManager.logout()
                return@launch
            }
            try {
                // The refresh token goes into the shared SessionManager before login is called, so
                // it is already set while login runs.
                SessionManager.refreshToken = sessionData.refreshToken
                val result = autoLoginUseCase.login(sessionData.session)
                // Any result other than Success sends the user back to ChooseOption. On Success
                // the step is left unchanged here.
                if (result !is SignInResult.Success) {
                    loginFlowState.goTo(LoginStep.ChooseOption)
                }
            } catch (e: Exception) {
                appState.showError(Labels.static("error.login.generic"))
                authManager.logout()
                LogHelper.logAsync("Auto Login Error:  $e")
            } finally {
                appState.hideLoading()
            }
        }
    }

    fun goToCredentials() = loginFlowState.goTo(LoginStep.Credentials)

    fun loginWithMicrosoft() {
        // The flag is raised before launching so the UI reacts at once. The finally block lowers
        // it after success, error or exception.
        _isLoading.value = true
        coroutineScope.launch {
            try {
                val result = microsoftLoginUseCase.login()
                when (result) {
                    is MicrosoftSignInResult.Success -> when (val signInResult = result.data) {
                        is SignInResult.Success -> Unit
                        is SignInResult.RequireTotpVerification -> {
                            // The TOTP sub-step is set before switching the login step, so the
                            // TOTP screen already has its step when it appears.
                            totpFlowState.goTo(TotpStep.Verification(signInResult.pending))
                            loginFlowState.goTo(LoginStep.Totp)
                        }
                        is SignInResult.RequireTotpSetup -> {
                            totpFlowState.goTo(TotpStep.Setup)
                            loginFlowState.goTo(LoginStep.Totp)
                        }
                        is SignInResult.Error -> {
                            // A null message falls back to the generic Microsoft failure label.
                            val errorMessage = signInResult.message
                                ?: Labels.static("error.microsoft.auth.failed")
                            appState.showError(errorMessage)
                        }
                    }
                    is MicrosoftSignInResult.NoUser -> {
                        // NoUser moves the flow to the step for continuing in the browser.
                        loginFlowState.goTo(LoginStep.MicrosoftAtBrowser)
                    }
                }
            } catch (e: Exception) {
                handleException(appState, e, "error.microsoft.auth.failed")
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun openMicrosoftSetupInBrowser() {
        coroutineScope.launch {
            appState.openUrlSafe(
                "https://app.portal.example",
                "microsoft.go.to.browser.info"
            )
        }
    }

    /**
     * Cancelling the scope stops running jobs. Later calls on this instance launch nothing.
     */
    fun dispose() = coroutineScope.cancel()
}
