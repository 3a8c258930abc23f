package io.medrecord.desktop.state

import io.medrecord.desktop.model.dto.PersonPayload
import java.time.OffsetDateTime
import javax.sound.sampled.Mixer

// Bundle Callbacks for the Talk Details
data class TalkDetailsCallbacks(
    val onNewClient: (String) -> Unit = {},
    val onIncludeSystemAudioChange: (Boolean) -> Unit = {},
    val onSelectedDateChange: (String) -> Unit = {},
    val onStartTimeChange: (OffsetDateTime) -> Unit = {},
    val onEndTimeChange: (OffsetDateTime) -> Unit = {},
    val onClientSelected: (PersonPayload) -> Unit = {},
    val onUseSameAsSystemChange: (Boolean) -> Unit = {},
    val onMicSelected: (Mixer.Info) -> Unit = {},
    val onNumberOfParticipantsChange: (Int) -> Unit = {}
)
