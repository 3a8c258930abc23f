/*
 * Shows the app-wide error text from AppState as a snackbar at the bottom of the enclosing box,
 * then clears it from the state once the snackbar closes.
 */
package io.medrecord.desktop.ui.components.snackBar

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.state.AppState

@Composable
fun BoxScope.ErrorSnackbar(appState: AppState) {
    val snackbarHostState = remember { SnackbarHostState() }
    val error = appState.globalError

    // Show snackbar when error appears
    LaunchedEffect(error) {
        error?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out; a new error
            // value restarts the effect and cancels this wait.
            snackbarHostState.showSnackbar(it)
            // Resetting to null lets a later error, even identical text, change the key and
            // trigger the effect again.
            appState.clearError()
        }
    }

    // Host anchored at the bottom center of the parent box
    SnackbarHost(
        hostState = snackbarHostState,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(16.dp)
    ) { data ->
        Snackbar(snackbarData = data)
    }
}
