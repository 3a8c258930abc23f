/*
 * Keeps the microphone dropdown's open or closed state and turns user actions into calls to the
 * caller's update callbacks, then passes everything to MicrophoneContent. Turning on
 * same-as-system selects the default mic reported by MicrophoneUtils. Picking a specific mic
 * clears that flag before selecting it.
 */
package io.medrecord.desktop.ui.screens.home.microphone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import io.medrecord.desktop.util.MicrophoneUtils

import javax.sound.sampled.Mixer

@Composable
fun MicrophoneSection(
    isAudioCaptureEnabled: Boolean,
    useSameAsSystem: Boolean,
    selectedMicName: String,
    mixers: List<Mixer.Info>,
    updateUseAsSystem: (Boolean) -> Unit = {},
    updateSelectedMic: (Mixer.Info) -> Unit = {},
    updateMixers: () -> Unit = {}
) {
    var expanded by remember { mutableStateOf(false) }
    
    // Keyed on the flag, so this runs only when the flag changes; if no default mic is found, the
    // current selection is left unchanged.
    LaunchedEffect(useSameAsSystem) {
        if (useSameAsSystem) {
            MicrophoneUtils.getSystemDefaultMic()?.let {
                updateSelectedMic(it) }
        }
    }
    
    // Rebuilt only when updateMixers changes; every toggle, whether opening or closing, refreshes
    // the mixer list.
    val onToggle = remember(updateMixers) {
        {
            expanded = !expanded
            updateMixers()
        }
    }
    
    val onDismiss = remember {
        { expanded = false }
    }
    
    val onSelect = remember(updateUseAsSystem, updateSelectedMic) {
        { it: Mixer.Info ->
            updateUseAsSystem(false)
            updateSelectedMic(it)
            expanded = false
        }
    }
    
    // Keyed on mixers too, so the default lookup scans the current list rather than one captured
    // earlier.
    val onSystemDefault = remember(
        updateUseAsSystem,
        mixers,
        updateSelectedMic
    ) {
        {
            updateUseAsSystem(true)
            // Falls back to the first mixer when none is reported as the system default
            val defaultMic = mixers.firstOrNull { MicrophoneUtils.isDefaultMicrophone(it) }
                ?: mixers[0]
            updateSelectedMic(defaultMic)
            expanded = false
        }
    }
    
    MicrophoneContent(
        expanded = expanded,
        isAudioCaptureEnabled = isAudioCaptureEnabled,
        selectedMixerName = selectedMicName,
        mixers = mixers,
        onExpandedChange = onToggle,
        onDismissRequest = onDismiss,
        onSelectMic = onSelect,
        onSelectSameAsSystem = onSystemDefault
    )
}
