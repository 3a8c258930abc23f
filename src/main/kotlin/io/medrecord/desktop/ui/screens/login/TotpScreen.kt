/*
 * Shows the TOTP part of login by watching the flow state's current step and the view model's
 * loading flag, rendering a code form for verification or a browser prompt for setup, and passing
 * each user action to the view model.
 */
package io.medrecord.desktop.ui.screens.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.auth.TotpStep
import io.medrecord.desktop.state.TotpFlowState
import io.medrecord.desktop.ui.components.BrowserRedirect
import io.medrecord.desktop.ui.screens.login.totp.TotpVerification
import io.medrecord.desktop.viewmodel.TotpViewModel

@Composable
fun TotpScreen(totpFlowState: TotpFlowState, totpViewModel: TotpViewModel) {

    // Both values are read as Compose state, so a new emission from either flow recomposes the
    // screen.
    val isLoading by totpViewModel.isLoading.collectAsState()
    val totpStep by totpFlowState.step.collectAsState()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Binding the step to a local lets the smart cast reach step.pending inside the submit
        // lambda, which a delegated property would not allow.
        when (val step = totpStep) {

            is TotpStep.Verification -> TotpVerification(
                modifier = Modifier.fillMaxSize(),
                isLoading = isLoading,
                onSubmit = { totpViewModel.verify(it,step.pending) },
                onCancel = {  totpViewModel.goToLoginStart() }
            )

            is TotpStep.Setup -> BrowserRedirect(
                modifier = Modifier.fillMaxSize(),
                infoText = label("totp.go.to.browser.info"),
                onOpenInBrowser = {
                    totpViewModel.openSetupInBrowser()
                }
            )
        }
    }
}
