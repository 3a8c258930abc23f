/*
 * Places the error, dismissable and update-available snackbars, all reading one AppState, inside
 * the same parent box.
 */
package io.medrecord.desktop.ui.components.snackBar

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import io.medrecord.desktop.state.AppState

@Composable
fun BoxScope.SnackBarSection(appState: AppState) {
    ErrorSnackbar(appState)
    DismissableSnackbar(appState)
    UpdateAvailableSnackbar(appState)
}
