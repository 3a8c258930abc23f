/*
 * Drives the TOTP step of login: verify calls the use case in a background coroutine, raises
 * isLoading around the call, and sorts failures into an inline error that keeps the user on this
 * step or a general error plus a return to the login start. verify and openSetupInBrowser share
 * one supervised scope on Dispatchers.Default, so a failure in one launched job does not cancel
 * the others; dispose cancels that scope.
 */
package io.medrecord.desktop.viewmodel

import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.auth.LoginStep
import io.medrecord.desktop.model.auth.PendingTotp
import io.medrecord.desktop.model.dto.ErrorResponsePayload
import io.medrecord.desktop.model.error.KnownError
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.usecase.TotpUseCase
import io.medrecord.desktop.util.parseKnownError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TotpViewModel(
    private val appState: AppState,
    private val loginFlowState: LoginFlowState,
    private val totpUseCase: TotpUseCase
) {
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so later calls to verify can
     * still launch.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * ViewModel function used to verify TOTP
     * @param totpCode The Code obtained via Authenticator app
     * @param pending Pending TOTP login details
     */
    fun verify(totpCode: String, pending: PendingTotp) {
        // Set before launching so the UI shows loading at once; the finally block resets it
        // however the coroutine ends.
        _isLoading.value = true
        coroutineScope.launch {
            try {
                totpUseCase.verify(totpCode, pending)
            } catch (ex: ClientRequestException) {
                // Reading the error body can fail too; a null payload then falls through to the
                // generic branch below.
                val payload = try {
                    ex.response.body<ErrorResponsePayload>()
                } catch (_: Exception) {
                    null
                }

                when (val known = parseKnownError(payload?.message)) {
                    is KnownError.UserFacing -> {
                        // Only these two keys keep the user on the TOTP screen to retry; any other
                        // user-facing key ends the flow the same way as an unknown error.
                        when(known.labelKey) {
                            "error.totp.verification.incorrect", "error.totp.limit.reached" -> {
                                appState.showError(Labels.static(known.labelKey))
                            }
                            else -> {
                                handleException(appState, ex, "error.totp.verification.failed")
                                // This runs on a Dispatchers.Default thread, not on the UI thread.
                                goToLoginStart()
                            }
                        }
                    }

                    is KnownError.DeveloperOnly, null -> {
                        handleException(appState, ex, "error.totp.verification.failed")
                        goToLoginStart()
                    }
                }
            } catch (ex: Exception) {
                handleException(appState, ex, "error.totp.verification.failed")
                goToLoginStart()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Navigation function used to route back to beginning of Login flow
     */
    fun goToLoginStart() {
        loginFlowState.goTo(LoginStep.ChooseOption)
    }

    /**
     * Function used to open the setup page on user's preferred browser
     * in order to setup TOTP.
     */
    fun openSetupInBrowser() {
        coroutineScope.launch {
            // The second argument is a label key for the message shown to the user.
            appState.openUrlSafe("https://portal.example", "totp.go.to.browser.info")
        }
    }

    /**
     * Function used to cancel the coroutines launched by this ViewModel
     */
    fun dispose() {
        // After this, coroutines launched on the scope are cancelled at once and do not run their
        // bodies.
        coroutineScope.cancel()
    }
}
