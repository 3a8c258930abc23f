/*
 * Shows a Material 3 dialog with a title, a body and two text buttons, with theme-based default
 * colors and fixed font sizes. Dismissing it other than by a button calls onDismiss, while the
 * dismiss button calls onDismissButtonClick, so callers can treat them apart.
 */
package io.medrecord.desktop.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Color defaults read MaterialTheme at the call site, so they follow the caller's theme; the
 * container defaults to onPrimary.
 */
@Composable
fun AlertBox(
    title: String,
    description: String,
    onDismiss: () -> Unit,
    confirmButtonText: String,
    onConfirm: () -> Unit,
    dismissButtonText: String,
    containerColor: Color = MaterialTheme.colorScheme.onPrimary,
    confirmButtonColor: Color = MaterialTheme.colorScheme.primary,
    dismissButtonColor: Color = MaterialTheme.colorScheme.primary,
    onDismissButtonClick: () -> Unit
) {
    // The dialog stays visible while AlertBox is composed, so callbacks must change caller state
    // to remove it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm
            ) {
                // The explicit fontSize overrides the size from the typography style and keeps its
                // other attributes.
                Text(
                    confirmButtonText,
                    color = confirmButtonColor,
                    style = MaterialTheme.typography.displaySmall,
                    fontSize = 20.sp
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissButtonClick) {
                // The dismiss button is styled like the confirm button and differs only by its
                // color parameter.
                Text(
                    dismissButtonText,
                    color = dismissButtonColor,
                    style = MaterialTheme.typography.displaySmall,
                    fontSize = 20.sp
                )
            }
        },
        title = {
            Text(
                title,
                style = MaterialTheme.typography.headlineSmall,
                fontSize = 20.sp
            )
        },
        text = {
            Text(
                text = description,
                style = MaterialTheme.typography.displayMedium,
                fontSize = 16.sp,
                lineHeight = 20.sp
            )
        },
        containerColor = containerColor
    )
}
