/*
 * Renders the login area by switching on the current step from the login flow state, showing the
 * option chooser, the credentials form, the TOTP screen or a browser-redirect notice. User choices
 * are passed to the login view model, and auto-login is requested once on first composition.
 */
package io.medrecord.desktop.ui.screens.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.auth.LoginStep
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.TotpFlowState
import io.medrecord.desktop.ui.components.BrowserRedirect
import io.medrecord.desktop.ui.screens.login.credentials.LoginWithCredentialsScreen
import io.medrecord.desktop.viewmodel.CredentialsLoginViewModel
import io.medrecord.desktop.viewmodel.LoginViewModel
import io.medrecord.desktop.viewmodel.TotpViewModel

@Composable
fun LoginScreen(
    loginFlowState: LoginFlowState,
    totpFlowState: TotpFlowState,
    loginViewModel: LoginViewModel,
    credentialsLoginViewModel: CredentialsLoginViewModel,
    totpViewModel: TotpViewModel
) {
    // Collected here only to drive the Microsoft option's loading flag in the chooser; the other
    // steps ignore it.
    val isLoading by loginViewModel.isLoading.collectAsState()
    val step by loginFlowState.step.collectAsState()

    // Keyed on Unit, so it launches once when this screen enters composition and is not restarted
    // when step or loading changes recompose it; leaving and re-entering composition starts it
    // again.
    LaunchedEffect(Unit) {
        loginViewModel.initAutoLogin()
    }

    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Each branch depends only on the step's type; the AutoLogin branch draws nothing, so the
        // box stays empty while that step is current.
        when (val currentStep = step) {
            is LoginStep.ChooseOption -> LoginOptions(
                modifier = Modifier.fillMaxSize(),
                isMicrosoftLoading = isLoading,
                onSelectLoginWithEmail = { loginViewModel.goToCredentials() },
                onSelectLoginWithMicrosoft = { loginViewModel.loginWithMicrosoft() }
            )

            is LoginStep.Credentials -> {
                LoginWithCredentialsScreen(
                    credentialsLoginViewModel = credentialsLoginViewModel
                )
            }

            is LoginStep.AutoLogin -> {}

            is LoginStep.Totp -> TotpScreen(
                totpFlowState = totpFlowState,
                totpViewModel = totpViewModel
            )

            is LoginStep.MicrosoftAtBrowser -> {
                // The notice only offers a button; opening the browser is left to the view model
                // call.
                BrowserRedirect(
                    modifier = Modifier.fillMaxSize(),
                    infoText = label("microsoft.go.to.browser.info"),
                    onOpenInBrowser = { loginViewModel.openMicrosoftSetupInBrowser() }
                )
            }
        }
    }
}
