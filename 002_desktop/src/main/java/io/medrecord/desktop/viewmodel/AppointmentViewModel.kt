package io.medrecord.desktop.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.medrecord.desktop.handler.AppointmentEventListener
import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.helper.isNetworkAvailable
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.mapper.toAppointmentPayload
import io.medrecord.desktop.model.GroupedAppointments
import io.medrecord.desktop.model.Screen
import io.medrecord.desktop.model.TalkSubScreen
import io.medrecord.desktop.model.dto.CreateManagedPerson
import io.medrecord.desktop.model.dto.HumanNamePayload
import io.medrecord.desktop.model.dto.PersonPayload
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.dto.appointment.AppointmentResponsePayload
import io.medrecord.desktop.model.dto.appointment.CreateAppointmentPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.enums.AppointmentFilterType
import io.medrecord.desktop.model.enums.AppointmentStatus
import io.medrecord.desktop.model.event.summary.Name
import io.medrecord.desktop.model.event.summary.SummaryEvent
import io.medrecord.desktop.model.event.transcript.MultipleMessagesEvent
import io.medrecord.desktop.model.event.transcript.TranscriptMessageEvent
import io.medrecord.desktop.model.event.workFlow.AnsweredQuestion
import io.medrecord.desktop.model.event.workFlow.WorkflowEvent
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.usecase.AppointmentUseCase
import io.medrecord.desktop.usecase.AudioUploadingUseCase
import io.medrecord.desktop.util.MicrophoneUtils
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import javax.sound.sampled.Mixer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate", "unused")
class AppointmentViewModel(
    internal val appState: AppState,
    internal val appointmentUseCase: AppointmentUseCase,
    val audioUploadingUseCase: AudioUploadingUseCase,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val networkCheck: (String) -> Boolean = ::isNetworkAvailable,
    sharingStarted: SharingStarted = SharingStarted.Lazily
) : AppointmentEventListener {

    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

    private val _appointments = MutableStateFlow<List<AppointmentPayload>>(emptyList())
    private val _selectedFilterType = MutableStateFlow(AppointmentFilterType.BY_DATE)
    val selectedFilterType: StateFlow<AppointmentFilterType> = _selectedFilterType
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    private val _showAlertBox = MutableStateFlow(false)
    val showAlertBox: StateFlow<Boolean> = _showAlertBox
    private val _selectedAppointmentIdForDeletion = MutableStateFlow<String?>(null)
    val selectedAppointmentIdForDeletion = _selectedAppointmentIdForDeletion
    var createAppointmentPayload by mutableStateOf<CreateAppointmentPayload?>(null)
        private set
    private val _currentTalkSubScreen = MutableStateFlow<TalkSubScreen>(TalkSubScreen.List)
    val currentTalkSubScreen = _currentTalkSubScreen
    val startTime = MutableStateFlow(OffsetDateTime.now(ZoneOffset.UTC))
    val endTime = MutableStateFlow<OffsetDateTime?>(null)
    val numberOfParticipants = MutableStateFlow(2)
    val selectedClient = MutableStateFlow<PersonPayload?>(null)
    val selectedDate = MutableStateFlow("")
    val appointment = MutableStateFlow<AppointmentPayload?>(null)
    val appointmentSummary = MutableStateFlow<SummaryEvent?>(null)
    val appointmentDiarization = MutableStateFlow<MultipleMessagesEvent?>(null)
    val appointmentReportPageLoading = MutableStateFlow(false)
    val appointmentTranscriptPageLoading = MutableStateFlow(false)
    val appointmentSummaryPageLoading = MutableStateFlow(false)
    val liveTranscript = mutableStateListOf<TranscriptMessageEvent>()
    val answeredQuestion = mutableStateListOf<AnsweredQuestion?>(null)
    private val _mixers: androidx.compose.runtime.MutableState<List<Mixer.Info>> = mutableStateOf(MicrophoneUtils.getAvailableMicrophones())
    val mixers: androidx.compose.runtime.State<List<Mixer.Info>> = _mixers
    private val _isSystemAudioIncluded = MutableStateFlow(false)
    val isSystemAudioIncluded: StateFlow<Boolean> = _isSystemAudioIncluded
    private val _useSameAsSystem = MutableStateFlow(true)
    val useSameAsSystem: StateFlow<Boolean> = _useSameAsSystem
    private val _selectedMic = MutableStateFlow(_mixers.value.firstOrNull())
    val selectedMic: StateFlow<Mixer.Info?> = _selectedMic
    // The same process-wide handler the factory hands out, reached through the use case.
    private val audioCaptureHandler = audioUploadingUseCase.audioCaptureHandler
    init {
        audioUploadingUseCase.setEventListener(this)
        combine(_useSameAsSystem, _selectedMic, _isSystemAudioIncluded) { useSystem, selectedMic, isSystemAudioIncluded ->
            val micName = if (useSystem || selectedMic == null) "system_default" else selectedMic.name
            audioCaptureHandler.updateCaptureSettings(isSystemAudioIncluded, micName)
        }.launchIn(coroutineScope)
    }


    fun prepareNewAppointmentBase(selectedConversationMapping: ConversationMappingPayload) {
        val base = CreateAppointmentPayload(
            conversationMappings = mutableListOf(selectedConversationMapping.id),
            isFaceToFace = true,
            meetingIssue = selectedClient.value?.name?.text,
            patientId = selectedClient.value?.userId,
            patientName = selectedClient.value?.name?.text,
            startTime = startTime.value
        )
        updateCreateAppointmentPayload(base)
        updateAppointment(
            base.toAppointmentPayload(
                appointmentId = null,
                status = AppointmentStatus.NOT_STARTED,
                numberOfParticipants = numberOfParticipants.value
            )
        )
    }


    fun handleNewClient(clientName: String, assignClientToAppointment: Boolean = false) {

        val createPatientPayload = SessionManager.userId?.let {
            CreateManagedPerson(
                name = Name(text = clientName, firstName = clientName),
                managingUsers = listOf(it)
            )
        }

        if (createPatientPayload != null) {
            coroutineScope.launch {
                try {
                    val response = appointmentUseCase.createNewClient(createPatientPayload)
                    if (response != null) {
                        if (appState.audioCaptureState.isRecording || assignClientToAppointment) {
                            onAssignClientToAppointment(
                                appointment.value?.appointmentId,
                                response.id,
                                clientName
                            )
                        } else {
                            updateSelectedClient(
                                PersonPayload(
                                    id = response.id,
                                    userId = SessionManager.userId,
                                    name = HumanNamePayload(text = clientName, firstName = clientName)
                                )
                            )
                        }

                    }
                } catch (e: Exception) {
                    handleException(appState, e, "error.creating.patient")
                }
            }
        }
    }


    override fun onSummaryReceived(event: SummaryEvent) {
        updateAppointmentSummary(event)
        appointmentReportPageLoading.value = false
        appointmentTranscriptPageLoading.value = false
        appointmentSummaryPageLoading.value = false
    }

    override fun onLiveTranscriptReceived(event: TranscriptMessageEvent) {
        if (event.messageText.isNotBlank()) {
            liveTranscript.add(event)
        }
    }

    override fun onDiarizationReceived(event: MultipleMessagesEvent) {
        updateAppointmentDiarization(event)
        appointmentReportPageLoading.value = false
        appointmentTranscriptPageLoading.value = false
        if (appState.currentScreen == Screen.Home && _currentTalkSubScreen.value == TalkSubScreen.NewTalk && !appState.audioCaptureState.isRecording) {
            _currentTalkSubScreen.value = TalkSubScreen.TalkReport(null)
        }
    }

    override fun onWorkFlowReceived(event: WorkflowEvent) = updateAppointmentWorkFlow(event)

    override fun onReconnectEventReceived() {
        coroutineScope.launch {
            try {
                if (appointment.value?.appointmentId != null && appState.audioCaptureState.isRecording) {
                    LogHelper.logAsync("Reconnecting call with id ${appointment.value?.appointmentId}...")
                    val appointmentUuid = UUID.fromString(appointment.value?.appointmentId)
                    audioUploadingUseCase.joinCall(appointmentUuid)
                    audioCaptureHandler.onRejoinedAfterReconnect(appointmentId = UUID.fromString(appointment.value?.appointmentId)) {
                        coroutineScope.launch {
                            uploadReconnectWav(it)
                        }
                    }
                }
            } catch (e: Exception) {
                LogHelper.logAsync("Reconnect error: $e")
            }
        }
    }

    fun loadAppointmentData(appointmentId: String) {
        coroutineScope.launch {
            try {
                val appointmentResponse =
                    appointmentUseCase.getAppointment(appointmentId, Labels.selectedLanguage.value.code, false)
                appointmentResponse?.let {
                    (it.data as? AppointmentResponsePayload)?.appointmentDetails?.let {
                        updateAppointment(it)
                        it.startTime?.let { start -> startTime.value = start }
                        endTime.value = it.endTime
                        selectedDate.value = it.startTime?.toLocalDate().toString()
                        if (it.numberOfParticipants != null) numberOfParticipants.value = it.numberOfParticipants
                        if (it.patientId != null) {
                            val patientDetails = (appointmentResponse.data as AppointmentResponsePayload).patientDetails
                            val patientName = patientDetails?.firstName + " " + patientDetails?.lastName
                            updateSelectedClient(
                                PersonPayload(
                                    id = it.patientId,
                                    userId = SessionManager.userId,
                                    name = HumanNamePayload(
                                        text = patientName,
                                        firstName = patientDetails?.firstName,
                                        lastName = patientDetails?.lastName
                                    )
                                )
                            )
                        }
                        if (it.numberOfParticipants != null) numberOfParticipants.value = it.numberOfParticipants
                    }
                }
                val consultationSummary = appointmentUseCase.fetchConsultationSummary(appointmentId)
                consultationSummary?.let {
                    updateAppointmentSummary(SummaryEvent(consultationSummary, consultationSummary.appointmentName))
                    updateAppointmentDiarization(
                        MultipleMessagesEvent(consultationSummary.transcriptWithRoles, consultationSummary.appointmentName)
                    )
                    appointmentSummaryPageLoading.value = false
                    appointmentTranscriptPageLoading.value = false
                }
            } catch (err: Exception) {
                handleException(appState, err, errorKey = "error.appointments.fetch")
            }
        }
    }


    fun onRegenerateSummaryForMapping(
        appointmentId: String?,
        conversationMappingPayload: ConversationMappingPayload,
        updateConversationMappingList: () -> Unit
    ) {
        if (conversationMappingPayload.isAppointmentCm != true) {
            coroutineScope.launch {
                regenerateSummaryForMapping(
                    appointmentId,
                    conversationMappingPayload,
                    updateConversationMappingList
                )
            }
        }
    }

    fun onAssignClientToAppointment(
        appointmentId: String?,
        clientId: String?,
        clientName: String?
    ) {
        if (appointmentId != null && clientId != null) {
            coroutineScope.launch {
                try {
                    appointmentUseCase.assignClientToAppointment(appointmentId, clientId, clientName ?: "")

                    // On success, manually update the selectedClient state
                    updateSelectedClient(
                        PersonPayload(
                            id = null,
                            userId = clientId,
                            name = HumanNamePayload(
                                text = clientName ?: "",
                                firstName = clientName ?: ""
                            )
                        )
                    )
                } catch (e: Exception) {
                    handleException(appState, e, "error.assign.client")
                }
            }
        }
    }


    suspend fun updateAppointmentStatus(appointmentId: String, status: Int, endTime: OffsetDateTime? = null) {
        try {
            appointmentUseCase.updateAppointmentStatus(appointmentId, status, endTime)
        } catch (e: Exception) {
            LogHelper.logAsync("Update appointment status error: $e")
            handleException(appState, e, "error.update.status")
        }
    }


    fun updateSelectedClient(client: PersonPayload?) {
        selectedClient.value = client
        createAppointmentPayload?.let { payload ->
            val updatedPayload = payload.copy(
                meetingIssue = client?.name?.text,
                patientId = client?.userId,
                patientName = client?.name?.text
            )
            updateCreateAppointmentPayload(updatedPayload)
            val appointmentId = appointment.value?.appointmentId
            val status = appointment.value?.appointmentStatus ?: AppointmentStatus.NOT_STARTED
            updateAppointment(
                updatedPayload.toAppointmentPayload(
                    appointmentId = appointmentId,
                    status = status,
                    numberOfParticipants = numberOfParticipants.value
                )
            )
        }
    }

    fun updateCreateAppointmentPayload(newCreateAppointmentPayload: CreateAppointmentPayload?) {
        createAppointmentPayload = newCreateAppointmentPayload
    }

    fun updateUseSameAsSystem(value: Boolean) {
        _useSameAsSystem.value = value
    }

    fun updateSelectedMic(mic: Mixer.Info) {
        _selectedMic.value = mic
        appState.microphoneName = mic.name
    }

    fun updateIsSystemAudioIncluded(value: Boolean) {
        _isSystemAudioIncluded.value = value
        appState.includeSystemAudio = value
    }

    fun updateAppointment(updatedAppointment: AppointmentPayload?) {
        appointment.value = updatedAppointment
    }

    fun updateAppointmentSummary(event: SummaryEvent) {
        appointmentSummary.value = event
    }

    fun updateAppointmentDiarization(event: MultipleMessagesEvent) {
        appointmentDiarization.value = event
    }

    fun updateAppointmentWorkFlow(event: WorkflowEvent) {
        if (event.answeredQuestions.any()) answeredQuestion.addAll(event.answeredQuestions)
    }

    fun updateCurrentTalkSubScreen(screen: TalkSubScreen) {
        _currentTalkSubScreen.value = screen
    }


    fun onDismissAlertBox() {
        _selectedAppointmentIdForDeletion.value = null
        _showAlertBox.value = false
    }

    suspend fun startUpload(selectedConversationMappingId: Int) {
        val appointmentUuid = UUID.fromString(appointment.value?.appointmentId)
        audioUploadingUseCase.uploadAudio(appointmentUuid, selectedConversationMappingId)
    }

    fun onDeleteConfirmation(appointmentId: String) {
        coroutineScope.launch {
            try {
                appointmentUseCase.deleteAppointment(appointmentId)
                fetchAppointments()
                _showAlertBox.value = false
                _selectedAppointmentIdForDeletion.value = null
            } catch (e: Exception) {
                handleException(appState, e, "error.appointment.delete")
            }
        }
    }

    suspend fun updateNumberOfParticipants(appointmentId: String?, numberOfParticipants: Int) {
        if (appointmentId != null) {
            try {
                this.numberOfParticipants.value = numberOfParticipants
                appointmentUseCase.updateNumberOfParticipants(appointmentId, numberOfParticipants)
            } catch (e: Exception) {
                LogHelper.logAsync("Update participants error: $e")
                appState.showError(Labels.static("error.update.participants"))
                throw e
            }
        }
    }

    fun resetNewTalk() {
        createAppointmentPayload = null
        appointment.value = null
        selectedClient.value = null
        selectedDate.value = LocalDate.now().toString()
        startTime.value = OffsetDateTime.now(ZoneOffset.UTC)
        endTime.value = null
        numberOfParticipants.value = 2
        appointmentSummary.value = null
        appointmentReportPageLoading.value = false
        liveTranscript.clear()
        answeredQuestion.clear()
        appState.updateIsRecording(false)
        updateIsSystemAudioIncluded(false)
        appointmentDiarization.value = null
        appointment.value = null
        appointmentSummary.value = null
    }

    fun onStartAppointment(createAppointmentPayload: CreateAppointmentPayload, selectedConversationMappingId: Int) {
        coroutineScope.launch {
            startAppointmentWork(createAppointmentPayload, selectedConversationMappingId)
        }
    }

    fun onStopAppointment() {
        coroutineScope.launch {
            try {
                appState.updateIsRecording(false)
                appointmentReportPageLoading.value = true
                appointmentTranscriptPageLoading.value = true
                appointmentSummaryPageLoading.value = true
                audioUploadingUseCase.stopUploadAudio(UUID.fromString(appointment.value?.appointmentId!!))
                // 128 is the status code sent for a stopped appointment
                updateAppointmentStatus(appointment.value?.appointmentId!!, 128, OffsetDateTime.now(ZoneOffset.UTC))
                updateAppointment(appointment.value?.copy(appointmentStatus = AppointmentStatus.STOPPED))
            } catch (e: Exception) {
                handleException(appState, e, "error.stop.recording")
                LogHelper.logAsync("Stop recording error: $e")
            }
        }
    }

    fun onPauseAppointment() {
        coroutineScope.launch {
            try {
                audioUploadingUseCase.pauseUploadAudio()
                updateAppointment(appointment.value?.copy(appointmentStatus = AppointmentStatus.PAUSED))
            } catch (e: Exception) {
                handleException(appState, e, "error.pause.appointment")
            }
        }
    }

    fun onContinueAppointment() {
        coroutineScope.launch {
            try {
                audioUploadingUseCase.continueUploadAudio()
                updateAppointment(appointment.value?.copy(appointmentStatus = AppointmentStatus.STARTED))
            } catch (e: Exception) {
                handleException(appState, e, "error.continue.appointment")
            }
        }
    }


    fun onDeleteClicked(appointmentId: String?) {
        _showAlertBox.value = true
        _selectedAppointmentIdForDeletion.value = appointmentId
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun updateSelectedFilterType(filterType: AppointmentFilterType) {
        _selectedFilterType.value = filterType
    }

    private fun isNetworkAvailable(serverUrl: String): Boolean = networkCheck(serverUrl)

    val groupedAppointments: StateFlow<GroupedAppointments> = combine(
        _appointments,
        _selectedFilterType,
        _searchQuery,
        ::groupAppointments
    )
        .stateIn(
            scope = coroutineScope,
            started = sharingStarted,
            initialValue = GroupedAppointments(emptyMap())
        )


    fun fetchAppointments() {
        if (isNetworkAvailable("https://consultation-service.example")) {
            coroutineScope.launch {
                try {
                    val appointments = appointmentUseCase.getAllAppointments()
                    if (appointments != null) _appointments.value = appointments
                } catch (e: Exception) {
                    handleException(appState, e, "error.appointments.fetch")
                }
            }
        }
    }


    fun getAppointment(appointmentId: String) {
        coroutineScope.launch {
            try {
                val response = appointmentUseCase.getAppointment(appointmentId, Labels.selectedLanguage.value.code, false)
                response?.let {
                    (it.data as? AppointmentResponsePayload)?.appointmentDetails?.let { details ->
                        updateAppointment(details)
                    }
                }
            } catch (e: Exception) {
                handleException(appState, e, "error.fetch.appointment")
            }
        }
    }

    fun dispose() {
        coroutineScope.cancel()
    }

    fun openHealthTalkSite() {
        coroutineScope.launch {
            try {
                appState.openUrlSafe("https://portal.example")
            } catch (e: Exception) {
                handleException(appState, e, "error.url.open")
            }
        }
    }
}
