/*
 * Shows a small "copied" notice at the bottom-end of the parent while visible is true, then calls
 * onDismiss after durationMillis. The caller owns the flag, so onDismiss must set visible to
 * false, or the notice stays up because the timer runs only once each time it appears.
 */
package io.medrecord.desktop.ui.screens.home.talk.container.diarization

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import io.medrecord.desktop.i18n.label
import kotlinx.coroutines.delay

@Composable
fun CopiedPopup(
    visible: Boolean,
    onDismiss: () -> Unit,
    durationMillis: Long = 1500L,
    modifier: Modifier = Modifier
) {
    // Returning early removes the effect from composition, which cancels a pending delay, so
    // hiding the notice early never triggers onDismiss.
    if (!visible) return

    val popupCornerRadius = 25.dp
    val popupPaddingHorizontal = 20.dp
    val popupPaddingVertical = 10.dp

    // Dismiss automatically once the display duration has elapsed.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so a new durationMillis while the notice is showing does
        // not restart the timer.
        delay(durationMillis)
        onDismiss()
    }

    // Focusable is false so the notice does not take keyboard focus from the view it appears over.
    Popup(alignment = Alignment.BottomEnd, properties = PopupProperties(focusable = false)) {
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(popupCornerRadius))
                .background(MaterialTheme.colorScheme.primary)
                .padding(horizontal = popupPaddingHorizontal, vertical = popupPaddingVertical)
        ) {
            Text(
                text = label("copied"),
                color = Color.White,
                fontSize = 15.sp,
                style = MaterialTheme.typography.displayMedium
            )
        }
    }
}
