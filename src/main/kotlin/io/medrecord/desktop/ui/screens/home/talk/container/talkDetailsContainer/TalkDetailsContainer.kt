package io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.medrecord.desktop.state.TalkDetailsCallbacks
import io.medrecord.desktop.state.TalkDetailsState
import io.medrecord.desktop.ui.screens.home.microphone.MicrophoneSection

/**
 * Side panel of a talk: client, date and time, participants and audio settings, stacked in one
 * scrollable column. Stateless: every change goes out through the callbacks, and the caller must
 * pass the new values back in the state.
 */
@Composable
fun TalkDetailsContainer(
    state: TalkDetailsState,
    callbacks: TalkDetailsCallbacks
) {
    // The panel takes a fixed share of the row, so a weighted sibling keeps the rest of the width.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.3f)
            .fillMaxHeight()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A null client list becomes an empty list, so the dropdown always receives a list.
        ClientInfoContainer(
            isClientSelectionEnabled = state.isClientSelectionEnabled,
            clients = state.clients ?: emptyList(),
            selectedClient = state.selectedClient,
            onNewClient = callbacks.onNewClient,
            onClientSelected = callbacks.onClientSelected
        )
        // Date, time and participants share isTalkDetailsEditable, while the client section uses
        // its own isClientSelectionEnabled flag.
        DateAndTimeContainer(
            isTalkDetailsEditable = state.isTalkDetailsEditable,
            selectedDate = state.selectedDate,
            startTime = state.startTime,
            endTime = state.endTime,
            onSelectedDateChange = callbacks.onSelectedDateChange,
            onStartTimeChange = callbacks.onStartTimeChange,
            onEndTimeChange = callbacks.onEndTimeChange
        )
        // numberOfParticipants is always passed from state, so ParticipantsContainer's default of
        // 1 never applies here.
        ParticipantsContainer(
            isTalkDetailsEditable = state.isTalkDetailsEditable,
            numberOfParticipants = state.numberOfParticipants,
            onNumberChange = callbacks.onNumberOfParticipantsChange
        )
        // The audio and microphone sections are not given isTalkDetailsEditable, so locking the
        // talk details does not reach them.
        AudioSettingsContainer(
            isSystemAudioIncluded = state.isSystemAudioIncluded,
            onIncludeSystemAudioChange = callbacks.onIncludeSystemAudioChange
        )
        MicrophoneSection(
            isAudioCaptureEnabled = state.isAudioCaptureEnabled,
            useSameAsSystem = state.useSameAsSystem,
            selectedMicName = state.selectedMicName,
            mixers = state.mixers,
            updateUseAsSystem = callbacks.onUseSameAsSystemChange,
            updateSelectedMic = callbacks.onMicSelected
        )
    }
}
