package io.medrecord.desktop.state

import io.medrecord.desktop.model.dto.PersonPayload

/**
 * Only clients is required; an empty selectedDate and startTime mean nothing is chosen yet, and
 * endTime may be null or empty.
 */
data class TalkDetailsState(
    val clients: List<PersonPayload>,
    val numberOfParticipants: Int = 1,
    val selectedClient: PersonPayload? = null,
    val selectedDate: String = "",
    val startTime: String = "",
    val endTime: String? = "",
    val isSystemAudioIncluded: Boolean = false
)
