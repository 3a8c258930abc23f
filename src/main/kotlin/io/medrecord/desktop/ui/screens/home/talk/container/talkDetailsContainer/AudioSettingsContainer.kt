/*
 * Shows an "audio settings" panel with a header row and a checkbox for including system audio. The
 * checkbox holds no state of its own: it shows `isSystemAudioIncluded` and reports clicks through
 * `onIncludeSystemAudioChange`, so the caller must store the new value and pass it back for the
 * box to change.
 */
package io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.medrecord.desktop.i18n.label

@Composable
fun AudioSettingsContainer(
    isSystemAudioIncluded: Boolean,
    onIncludeSystemAudioChange: (Boolean) -> Unit,
) {
    // Padding comes before clip and background, so the 18dp horizontal margin stays outside the
    // rounded, filled area; swapping the order would paint the background into the margin.
    Row(
        modifier = Modifier.padding(horizontal = 18.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.background)
    ) {
        Column(

        ) {
            Row(
                modifier = Modifier.padding(15.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.VolumeDown,
                    contentDescription = "audio settings",
                    modifier = Modifier.size(25.dp),
                    tint = MaterialTheme.colorScheme.scrim
                )
                // The explicit `fontSize` of 13sp overrides the size from `displayMedium` while
                // the style's other attributes still apply.
                Text(
                    text = label("audio.settings"),
                    style = MaterialTheme.typography.displayMedium,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(start = 10.dp)
                )
            }
            Row(
                modifier = Modifier.padding(15.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The unchecked box uses `onBackground` at 60% alpha, so it looks dimmer than the
                // label next to it, which uses full `onBackground`.
                val colors = CheckboxDefaults.colors(
                    checkedColor = MaterialTheme.colorScheme.primary,
                    uncheckedColor = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
                )
                // A click passes the toggled value, so clicking an unchecked box sends true. The
                // box stays as shown until the caller recomposes with the updated flag.
                Checkbox(
                    checked = isSystemAudioIncluded,
                    onCheckedChange = { onIncludeSystemAudioChange(it) },
                    colors = colors
                )
                // The label has no click handler, so only the checkbox itself toggles the setting.
                Text(
                    text = label("audio.system.include"),
                    style = MaterialTheme.typography.displaySmall,
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
        }
    }
}
