/*
 * Draws a snackbar directly rather than through a SnackbarHost, so there is no timeout or queue:
 * it is visible exactly as long as the caller keeps composing it. Both buttons only forward
 * clicks. As a BoxScope extension it must be called inside a Box, where it pins itself to the
 * bottom centre.
 */
package io.medrecord.desktop.ui.components.snackBar

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.i18n.label

/**
 * A snackbar that stays while it is composed, with an approve button and a close button; the
 * caller decides when it goes away.
 */
@Composable
fun BoxScope.ApprovableSnackbar(
    message: String,
    approveLabel: String,
    onCancelClick: () -> Unit,
    onApproveClick: () -> Unit,
) {
    Snackbar(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(16.dp),
        action = {
            TextButton(onClick = onApproveClick) {
                Text(approveLabel)
            }
        },
        dismissAction = {
            IconButton(onClick = onCancelClick) {
                // Only the close icon has a localized description, which lets accessibility tools
                // name a button that has no text label.
                Icon(Icons.Default.Close, contentDescription = label("common.cancel"))
            }
        }
    ) {
        Text(message)
    }
}
