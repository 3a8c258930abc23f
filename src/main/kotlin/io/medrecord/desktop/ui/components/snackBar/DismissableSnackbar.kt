/*
 * Connects a message field in AppState to a Material snackbar host. Whenever the message changes
 * to a non-null value, a snackbar is shown, and the code waits for it to end before clearing the
 * field.
 */
package io.medrecord.desktop.ui.components.snackBar

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.state.AppState

/**
 * Shows the global dismissable info with a close button; it stays until the user closes it, and
 * closing it clears the info in [AppState].
 */
@Composable
fun BoxScope.DismissableSnackbar(appState: AppState) {
    val snackbarHostState = remember { SnackbarHostState() }
    val info = appState.globalDismissableInfo

    LaunchedEffect(info) {
        info?.let {
            // showSnackbar suspends until the snackbar is dismissed, so the clearing below waits
            // for the user's close click; if info changes meanwhile, the effect is cancelled and
            // restarted, and the old snackbar goes away without this clear running.
            snackbarHostState.showSnackbar(
                message = it,
                withDismissAction = true,
                duration = SnackbarDuration.Indefinite
            )
            appState.clearDismissableInfo()
        }
    }

    SnackbarHost(
        hostState = snackbarHostState,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(16.dp)
    ) { data ->
        Snackbar(snackbarData = data)
    }
}
