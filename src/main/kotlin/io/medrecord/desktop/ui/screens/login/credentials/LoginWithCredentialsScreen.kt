/*
 * Fills the window with the credentials login form and wires it to the view model: the loading
 * flag flows down into the form, and submit and cancel clicks call login and cancelLogin.
 */
package io.medrecord.desktop.ui.screens.login.credentials

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import io.medrecord.desktop.model.auth.LoginData
import io.medrecord.desktop.viewmodel.CredentialsLoginViewModel

@Composable
fun LoginWithCredentialsScreen(credentialsLoginViewModel: CredentialsLoginViewModel) {
    // Recomposes this screen on each new isLoading value, so the form tracks the current login
    // progress.
    val isLoading by credentialsLoginViewModel.isLoading.collectAsState()

    Box(modifier = Modifier.fillMaxSize()) {
        LoginWithCredentialsForm(
            isLoading = isLoading,
            modifier = Modifier.fillMaxSize(),
            onSubmitClick = { loginData: LoginData, rememberMe: Boolean ->
                credentialsLoginViewModel.login(loginData, rememberMe)
            },
            onCancelClick = {
                credentialsLoginViewModel.cancelLogin()
            }
        )
    }
}
