/*
 * Immutable bundle of client choice, date and times, participant count and audio input options;
 * only clients lacks a default, so every construction must pass it, even as null.
 */
package io.medrecord.desktop.state

import io.medrecord.desktop.model.dto.PersonPayload
import javax.sound.sampled.Mixer

/**
 * Changes go through copy(); endTime alone among the text fields is nullable, yet defaults to
 * empty.
 */
data class TalkDetailsState(
    val isClientSelectionEnabled: Boolean = true,
    val isTalkDetailsEditable: Boolean = true,
    val clients: List<PersonPayload>?,
    val numberOfParticipants: Int = 1,
    val selectedClient: PersonPayload? = null,
    val selectedDate: String = "",
    val startTime: String = "",
    val endTime: String? = "",
    val isSystemAudioIncluded: Boolean = false,
    val isAudioCaptureEnabled: Boolean = true,
    val useSameAsSystem: Boolean = true,
    val selectedMicName: String = "",
    val mixers: List<Mixer.Info> = emptyList(),
)
