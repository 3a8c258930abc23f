/*
 * Keeps the list of conversation mappings and the selected one as state flows, filled from
 * ConversationMappingUseCase in coroutines launched on one shared scope. Loading the full list or
 * an appointment's mappings picks a default selection only while the current selection has no id;
 * loading by id replaces the selection only when the response carries an id.
 * updateSelectedConversationMapping routes a user's choice by recording state, page and
 * appointment, either assigning the mapping to the appointment or selecting it directly. Failures
 * are passed to handleException and written to the async log.
 */
package io.medrecord.desktop.viewmodel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.usecase.AudioUploadingUseCase
import io.medrecord.desktop.usecase.ConversationMappingUseCase
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ConversationMappingViewModel(
    internal val appState: AppState,
    internal val conversationMappingUseCase: ConversationMappingUseCase,
    private val audioUploadingUseCase: AudioUploadingUseCase,
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) {

    /**
     * The SupervisorJob keeps one failed launch from cancelling the other coroutines started on
     * this scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _conversationMappingList = MutableStateFlow<List<ConversationMappingPayload>>(emptyList())
    val conversationMappingList: StateFlow<List<ConversationMappingPayload>> = _conversationMappingList
    val selectedConversationMapping = MutableStateFlow<ConversationMappingPayload?>(null)

    val appointmentConversationMappingList: SnapshotStateList<ConversationMappingPayload> = mutableStateListOf()

    fun fetchConversationMappingList(language: String) {
        coroutineScope.launch {
            try {
                conversationMappingUseCase.getConversationMappingList(language)?.let { response ->
                    _conversationMappingList.value = response
                    if (selectedConversationMapping.value?.id == null) {
                        // On an empty response first() throws, which is caught below and reported
                        // through handleException.
                        selectedConversationMapping.value = response.first()
                        // The detail fetch uses the currently selected UI language code, not the
                        // language argument passed in.
                        fetchConversationMappingById(
                            selectedConversationMapping.value?.id,
                            Labels.selectedLanguage.value.code
                        )
                    }
                }
            } catch (e: Exception) {
                handleException(appState, e, "error.conversation.mapping.fetch")
                LogHelper.logAsync("Failed to fetch conversation mapping list: $e")
            }
        }
    }
    fun fetchConversationMappingById(id: Int?, language: String) {
        coroutineScope.launch {
            try {
                conversationMappingUseCase.getConversationMappingById(id, language, true)?.let { response ->
                    response.id?.let {
                        selectedConversationMapping.value = response
                    }
                }
            } catch (e: Exception) {
                handleException(appState, e, "Failed to fetch conversation mapping by id")
                LogHelper.logAsync("Failed to fetch conversation mapping by id: $e")
            }
        }
    }

    /**
     * A null mapping or null id clears the selection. With no appointmentId the mapping is
     * reloaded by id, so id 5 leads to fetchConversationMappingById(5, current code). With an
     * appointmentId but neither recording nor the report page, nothing changes.
     */
    fun updateSelectedConversationMapping(isReportPage: Boolean = false, appointmentId: String?, conversationMapping: ConversationMappingPayload?) {
        if (conversationMapping?.id!= null) {
            appointmentId?.let {
                if (appState.audioCaptureState.isRecording) {
                    assignConversationMapping(appointmentId, conversationMapping)
                    //while recording, also pass the new conversation mapping to the audio upload
                    coroutineScope.launch {
                        // The id was checked non-null above; the upload is told about the new
                        // mapping in its own coroutine after the assignment is launched.
                        audioUploadingUseCase.onConversationMappingUpdate(UUID.fromString(appointmentId), conversationMapping.id!!)
                    }
                }else if(isReportPage){
                    // A mapping already flagged as the appointment's own is only selected; any
                    // other mapping is assigned to the appointment.
                    if(conversationMapping.isAppointmentCm == true){
                        selectedConversationMapping.value = conversationMapping
                    }else{
                        assignConversationMapping(appointmentId, conversationMapping)
                    }
                }
            } ?: fetchConversationMappingById(conversationMapping.id, Labels.selectedLanguage.value.code)
        }else{
            selectedConversationMapping.value = null
        }

    }

    fun getConversationMappingsByAppointment(appointmentId : String){
        coroutineScope.launch {
            try {
                val result =conversationMappingUseCase.getConversationMappingsByAppointment(Labels.selectedLanguage.value.code,appointmentId)
                // An empty result leaves both the list and the selection as they were.
                if (result.isNotEmpty()){
                    _conversationMappingList.value = result
                    if (selectedConversationMapping.value?.id == null) {
                        // Picks the first mapping flagged as the appointment's own; if none is
                        // flagged, the selection stays null.
                        selectedConversationMapping.value = result.firstOrNull { it.isAppointmentCm == true }
                    }
                }
            }catch (e : Exception){
                handleException(appState, e, "Failed to get conversation mapping by appointment")
                LogHelper.logAsync("Failed to get conversation mapping by appointment: $e")
            }
        }

    }

    fun assignConversationMapping(appointmentId: String,conversationMapping: ConversationMappingPayload){
        coroutineScope.launch {
           // AssignConversationMapping is built with this view model and invoked at once, so the
           // assignment runs inside the scope's coroutine.
           AssignConversationMapping(conversationMapping,this@ConversationMappingViewModel, appointmentId)()
        }
    }
}
