/*
 * Audio capture settings and status; capture defaults enabled, recording disabled.
 */
package io.medrecord.desktop.state

data class AudioCaptureState(
    val isAudioCaptureEnabled: Boolean = true,
    val isSystemAudioIncluded: Boolean = false,
    val isRecording: Boolean = false,
    val microphoneName: String = "",
)
