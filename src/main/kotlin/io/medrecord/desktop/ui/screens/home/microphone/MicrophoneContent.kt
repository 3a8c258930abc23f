/*
 * Shows a microphone picker whose state lives entirely with the caller: expansion, enabled flag,
 * current name and the mixer list come in as parameters, and every user action goes back out
 * through a callback. An empty mixer list shows only a message. Otherwise a read-only field shows
 * the current selection, and its dropdown lists an automatic option followed by one entry per
 * mixer.
 */
package io.medrecord.desktop.ui.screens.home.microphone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.ExposedDropdownMenuDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.i18n.label
import javax.sound.sampled.Mixer

/**
 * The opt-in is required because ExposedDropdownMenuBox and its menu are experimental in Compose
 * Material.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MicrophoneContent(
    expanded: Boolean,
    isAudioCaptureEnabled: Boolean,
    selectedMixerName: String,
    mixers: List<Mixer.Info>,
    onExpandedChange: () -> Unit,
    onDismissRequest: () -> Unit,
    onSelectMic: (Mixer.Info) -> Unit,
    onSelectSameAsSystem: () -> Unit
) {
    // With no mixers there is no dropdown at all, so neither the automatic option nor any
    // selection callback can be reached.
    if (mixers.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(21.dp)
        ) {
            Text(
                text = label("microphone.not.found"),
                color = MaterialTheme.colorScheme.onError,
                fontSize = 18.sp
            )
        }
    } else {
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { onExpandedChange.invoke() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(21.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                val localTextStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 16.sp
                )
                val localTextFieldColors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = MaterialTheme.colorScheme.onBackground,
                    backgroundColor = MaterialTheme.colorScheme.background,
                    cursorColor = MaterialTheme.colorScheme.onBackground,
                    focusedBorderColor = MaterialTheme.colorScheme.onBackground,
                    unfocusedBorderColor = MaterialTheme.colorScheme.onBackground
                )
                // Typing is blocked (readOnly with an empty onValueChange), so the shown text
                // changes only when the caller passes a new selectedMixerName;
                // isAudioCaptureEnabled false renders the field disabled.
                OutlinedTextField(
                    value = selectedMixerName,
                    onValueChange = { },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background),
                    enabled = isAudioCaptureEnabled,
                    readOnly = true,
                    textStyle = localTextStyle,
                    label = { Text(label("microphone.where")) },
                    leadingIcon = { Icon(Icons.Filled.Mic, "") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(
                            expanded
                        )
                    },
                    colors = localTextFieldColors
                )
            }
            // Visibility follows expanded alone, and item clicks only fire callbacks, so the
            // caller must also collapse the menu after a choice.
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { onDismissRequest.invoke() }
            ) {
                // The automatic entry always comes first and passes no Mixer.Info, which lets
                // callers tell it apart from a concrete device.
                DropdownMenuItem(onClick = { onSelectSameAsSystem.invoke() }) {
                    Text(text = label("microphone.auto.detect"))
                }
                // Entries keep list order, and a mixer listed twice appears twice; each passes its
                // own Mixer.Info but displays only its name.
                mixers.forEach { mixerInfo ->
                    DropdownMenuItem(onClick = { onSelectMic.invoke(mixerInfo) }) {
                        Text(text = mixerInfo.name)
                    }
                }
            }
        }
    }
}
