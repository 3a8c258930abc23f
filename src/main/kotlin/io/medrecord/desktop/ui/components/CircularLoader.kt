package io.medrecord.desktop.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * An indeterminate progress indicator centred in all the space it is given.
 */
@Composable
fun CircularLoader(modifier: Modifier = Modifier) {
    // fillMaxSize follows the caller's modifier, so any size the caller sets still bounds the box.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}
