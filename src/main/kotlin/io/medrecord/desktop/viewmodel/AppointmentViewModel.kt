/*
 * Holds the UI state for listing, creating, recording and reviewing appointments, and turns user
 * actions into calls on the appointment and audio-upload use cases. Most actions launch a
 * coroutine on one supervisor scope, and their errors go to handleException or the log. The init
 * block registers the view model as the audio upload use case's event listener. Summary,
 * transcript, diarization, workflow and reconnect events therefore arrive through the override
 * methods and update the same flows the screens read. Capture settings follow the microphone flows
 * through one combine, and the appointment list is grouped by combining the fetched list with the
 * filter and search flows.
 */
package io.medrecord.desktop.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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

/**
 * The constructor defaults run coroutines on Dispatchers.Default, check the network with
 * isNetworkAvailable and start the grouped flow lazily. Callers can pass their own dispatcher,
 * network check and SharingStarted instead.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class AppointmentViewModel(
    internal val appState: AppState,
    internal val appointmentUseCase: AppointmentUseCase,
    val audioUploadingUseCase: AudioUploadingUseCase,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val networkCheck: (String) -> Boolean = ::isNetworkAvailable,
    sharingStarted: SharingStarted = SharingStarted.Lazily
) : AppointmentEventListener {

    /**
     * Every launch in this class uses this scope. SupervisorJob keeps one failing child from
     * cancelling the scope or its siblings, and dispose cancels the whole scope, including the two
     * combine pipelines.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

    // Appointment-related states managed by StateFlow.
    private val _appointments = MutableStateFlow<List<AppointmentPayload>>(emptyList())
    /**
     * This and the search query below feed groupedAppointments together with the fetched list, so
     * changing either one re-groups the list.
     */
    private val _selectedFilterType = MutableStateFlow(AppointmentFilterType.BY_DATE)
    val selectedFilterType: StateFlow<AppointmentFilterType> = _selectedFilterType
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    // An alert box is displayed when a user attempts to delete an appointment.
    private val _showAlertBox = MutableStateFlow(false)
    val showAlertBox: StateFlow<Boolean> = _showAlertBox
    // The appointment ID selected for deletion is managed using StateFlow.
    private val _selectedAppointmentIdForDeletion = MutableStateFlow<String?>(null)
    /**
     * The MutableStateFlow itself is exposed here, so outside code can write it. onDeleteClicked
     * sets it, and onDismissAlertBox or a successful onDeleteConfirmation clear it.
     */
    val selectedAppointmentIdForDeletion = _selectedAppointmentIdForDeletion
    // Payload data required to create an appointment via CreateAppointmentPayload.
    var createAppointmentPayload by mutableStateOf<CreateAppointmentPayload?>(null)
        private set
    // Tracks the current sub-screen of the appointment process via StateFlow.
    private val _currentTalkSubScreen = MutableStateFlow<TalkSubScreen>(TalkSubScreen.List)
    /**
     * Also exposed as the mutable flow. onDiarizationReceived can move it from NewTalk to
     * TalkReport without any user action.
     */
    val currentTalkSubScreen = _currentTalkSubScreen
    // Manages appointment creation-related data with StateFlow.
    val startTime = MutableStateFlow(OffsetDateTime.now(ZoneOffset.UTC))
    val endTime = MutableStateFlow<OffsetDateTime?>(null)
    /**
     * Defaults to 2, and resetNewTalk restores that value. Its value is copied into every
     * AppointmentPayload that this class builds from the create payload.
     */
    val numberOfParticipants = MutableStateFlow(2)
    val selectedClient = MutableStateFlow<PersonPayload?>(null)
    /**
     * Stores the LocalDate.toString form of a date, and stays empty until resetNewTalk or
     * loadAppointmentData writes it.
     */
    val selectedDate = MutableStateFlow("")
    // Contains complete details of the current appointment, provided by AppointmentPayload.
    val appointment = MutableStateFlow<AppointmentPayload?>(null)
    /**
     * Written by onSummaryReceived and by loadAppointmentData, and cleared by resetNewTalk.
     */
    val appointmentSummary = MutableStateFlow<SummaryEvent?>(null)
    /**
     * Holds the diarized transcript. onDiarizationReceived or loadAppointmentData can write it.
     */
    val appointmentDiarization = MutableStateFlow<MultipleMessagesEvent?>(null)
    // Tracks the loading state of the appointment report page.
    val appointmentReportPageLoading = MutableStateFlow(false)
    // Tracks the loading state of the appointment transcript page.
    val appointmentTranscriptPageLoading = MutableStateFlow(false)
    // Tracks the loading state of the appointment summary page.
    val appointmentSummaryPageLoading = MutableStateFlow(false)
    // Stores real-time transcription or recognized text during the appointment as live transcript messages.
    val liveTranscript = mutableStateListOf<TranscriptMessageEvent>()
    // Questions answered during the appointment workflow.
    val answeredQuestion = mutableStateListOf<AnsweredQuestion?>()
    /**
     * The microphone list is read once, at construction. Nothing in this class reads it again
     * afterwards.
     */
    private val _mixers: MutableState<List<Mixer.Info>> = mutableStateOf(MicrophoneUtils.getAvailableMicrophones())
    val mixers: State<List<Mixer.Info>> = _mixers
    private val _isSystemAudioIncluded = MutableStateFlow(false)
    val isSystemAudioIncluded: StateFlow<Boolean> = _isSystemAudioIncluded
    private val _useSameAsSystem = MutableStateFlow(true)
    val useSameAsSystem: StateFlow<Boolean> = _useSameAsSystem
    /**
     * Starts as the first available microphone, or null when none was found. The capture settings
     * then fall back to the system default name.
     */
    private val _selectedMic = MutableStateFlow(_mixers.value.firstOrNull())
    val selectedMic: StateFlow<Mixer.Info?> = _selectedMic
    // The same process-wide handler the factory hands out, reached through the use case.
    private val audioCaptureHandler = audioUploadingUseCase.audioCaptureHandler
    /**
     * The listener is registered before collection starts. launchIn begins collecting at once, and
     * since every StateFlow already holds a value, the capture settings are pushed once at start
     * and again on each change of any of the three flows.
     */
    init {
        audioUploadingUseCase.setEventListener(this)
        combine(_useSameAsSystem, _selectedMic, _isSystemAudioIncluded) { useSystem, selectedMic, isSystemAudioIncluded ->
            val micName = if (useSystem || selectedMic == null) "system_default" else selectedMic.name
            audioCaptureHandler.updateCaptureSettings(isSystemAudioIncluded, micName)
        }.launchIn(coroutineScope)
    }


    /**
     * Builds the create payload from whatever client and start time are selected at call time, so
     * set those first. The matching AppointmentPayload has no id and status NOT_STARTED, which is
     * what updateSelectedClient later keeps when it rebuilds the appointment from this payload.
     */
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


    /**
     * Does nothing when SessionManager.userId is null, because the managed person needs the
     * current user as its managing user.
     */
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
                        // While recording, or when the caller asks for it, the new client is
                        // assigned to the current appointment on the server. Otherwise the client
                        // is only selected locally, and the create payload is updated if one
                        // exists.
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
                    // A null response from createNewClient is ignored silently. Only thrown
                    // exceptions reach the user through this error key.
                    handleException(appState, e, "error.creating.patient")
                }
            }
        }
    }


    /**
     * Clears all three loading flags that onStopAppointment raised, so the report, transcript and
     * summary pages stop showing progress once the summary arrives.
     */
    override fun onSummaryReceived(event: SummaryEvent) {
        updateAppointmentSummary(event)
        appointmentReportPageLoading.value = false
        appointmentTranscriptPageLoading.value = false
        appointmentSummaryPageLoading.value = false
    }

    override fun onLiveTranscriptReceived(event: TranscriptMessageEvent) {
        // Blank messages are dropped so the live transcript list holds only lines with text.
        if (event.messageText.isNotBlank()) {
            liveTranscript.add(event)
        }
    }

    /**
     * Clears only the report and transcript loading flags. The summary flag waits for
     * onSummaryReceived.
     */
    override fun onDiarizationReceived(event: MultipleMessagesEvent) {
        updateAppointmentDiarization(event)
        appointmentReportPageLoading.value = false
        appointmentTranscriptPageLoading.value = false
        // Moves to the report automatically only on the Home screen, inside NewTalk and while not
        // recording. Diarization that arrives mid-recording or on another screen leaves navigation
        // alone.
        if (appState.currentScreen == Screen.Home && _currentTalkSubScreen.value == TalkSubScreen.NewTalk && !appState.audioCaptureState.isRecording) {
            _currentTalkSubScreen.value = TalkSubScreen.TalkReport(null)
        }
    }

    override fun onWorkFlowReceived(event: WorkflowEvent) = updateAppointmentWorkFlow(event)

    /**
     * Rejoins only when there is an appointment id and recording is active. After joinCall, the
     * capture handler is told about the rejoin, and each value its callback yields is uploaded
     * through uploadReconnectWav in a new coroutine.
     */
    override fun onReconnectEventReceived() {
        coroutineScope.launch {
            try {
                if (appointment.value?.appointmentId != null && appState.audioCaptureState.isRecording) {
                    LogHelper.logAsync("Reconnecting call with id ${appointment.value?.appointmentId}...")
                    // UUID.fromString throws on an id that is not a UUID. The catch below only
                    // logs that, so the user sees no error for a failed reconnect.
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

    /**
     * Runs two requests in order: the appointment details first, then the consultation summary.
     * The summary is fetched even when the details are null, but an exception in the first request
     * skips the second.
     */
    fun loadAppointmentData(appointmentId: String) {
        coroutineScope.launch {
            try {
                val appointmentResponse =
                    appointmentUseCase.getAppointment(appointmentId, Labels.selectedLanguage.value.code, false)
                appointmentResponse?.let {
                    it.data?.appointmentDetails?.let {
                        updateAppointment(it)
                        it.startTime?.let { start -> startTime.value = start }
                        endTime.value = it.endTime
                        selectedDate.value = it.startTime?.toLocalDate().toString()
                        if (it.numberOfParticipants != null) numberOfParticipants.value = it.numberOfParticipants
                        if (it.patientId != null) {
                            // The cast throws ClassCastException if data is another type. The
                            // catch below then reports it under the fetch error key.
                            val patientDetails = (appointmentResponse.data as AppointmentResponsePayload).patientDetails
                            // The display name joins the first and last name with one space.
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
                // When a summary exists, it fills both the summary and the diarization flows and
                // clears the summary and transcript loading flags. The report flag is left
                // unchanged here.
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
        // Mappings flagged as the appointment's own are skipped. A null or false flag lets
        // regeneration run in the background.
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
        // Both ids are required. If either is null, nothing is sent and the selection stays as it
        // was.
        if (appointmentId != null && clientId != null) {
            coroutineScope.launch {
                try {
                    // A null client name is sent as an empty string.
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


    /**
     * A suspend function, so it runs in the caller's coroutine. Failures are logged and reported
     * but not rethrown, which means the caller carries on as if the update had succeeded.
     */
    suspend fun updateAppointmentStatus(appointmentId: String, status: Int, endTime: OffsetDateTime? = null) {
        try {
            appointmentUseCase.updateAppointmentStatus(appointmentId, status, endTime)
        } catch (e: Exception) {
            LogHelper.logAsync("Update appointment status error: $e")
            handleException(appState, e, "error.update.status")
        }
    }


    // Function to update selected client
    fun updateSelectedClient(client: PersonPayload?) {
        // selectedClient is always set. The create payload and the appointment are rebuilt only
        // when a create payload exists, and the rebuild keeps the current appointment id and
        // status, defaulting to NOT_STARTED.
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

    // Function to update create appointment payload
    fun updateCreateAppointmentPayload(newCreateAppointmentPayload: CreateAppointmentPayload?) {
        createAppointmentPayload = newCreateAppointmentPayload
    }

    // Function to update use same as system
    fun updateUseSameAsSystem(value: Boolean) {
        _useSameAsSystem.value = value
    }

    // Function to update selected mic
    fun updateSelectedMic(mic: Mixer.Info) {
        _selectedMic.value = mic
        // The mic is mirrored into appState as well as the flow, and the flow change re-runs the
        // capture settings combine.
        appState.microphoneName = mic.name
    }

    // Function to update is system audio included
    fun updateIsSystemAudioIncluded(value: Boolean) {
        _isSystemAudioIncluded.value = value
        // Like updateSelectedMic, this writes both the flow that drives the capture combine and
        // the copy in appState.
        appState.includeSystemAudio = value
    }

    // Function to update appointment
    fun updateAppointment(updatedAppointment: AppointmentPayload?) {
        appointment.value = updatedAppointment
    }

    fun updateAppointmentSummary(event: SummaryEvent) {
        appointmentSummary.value = event
    }

    fun updateAppointmentDiarization(event: MultipleMessagesEvent) {
        appointmentDiarization.value = event
    }

    // Function to add the answered questions of a workflow event
    fun updateAppointmentWorkFlow(event: WorkflowEvent) {
        // Answers are appended and never deduplicated. Only resetNewTalk empties the list.
        if (event.answeredQuestions.any()) answeredQuestion.addAll(event.answeredQuestions)
    }

    // Function to update current talk sub screen
    fun updateCurrentTalkSubScreen(screen: TalkSubScreen) {
        _currentTalkSubScreen.value = screen
    }


    // Function to dismiss alert box
    fun onDismissAlertBox() {
        _selectedAppointmentIdForDeletion.value = null
        _showAlertBox.value = false
    }

    // Function to start upload
    suspend fun startUpload(selectedConversationMappingId: Int) {
        // Needs an appointment whose id is a valid UUID, otherwise UUID.fromString throws. Nothing
        // is caught here, so the caller must handle it.
        val appointmentUuid = UUID.fromString(appointment.value?.appointmentId)
        audioUploadingUseCase.uploadAudio(appointmentUuid, selectedConversationMappingId)
    }

    // Function to handle delete confirmation
    fun onDeleteConfirmation(appointmentId: String) {
        // The list is refreshed before the dialog closes. If deletion throws, the dialog and the
        // selected id stay as they were.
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

    /**
     * A null id makes this a no-op. The local count is set before the server call, and on failure
     * the error is shown and then rethrown, so the caller must catch it.
     */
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

    // Function to reset new talk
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
        // Clearing the recording flag and the system-audio option here also pushes new capture
        // settings through the init combine.
        appState.updateIsRecording(false)
        updateIsSystemAudioIncluded(false)
        appointmentDiarization.value = null
        appointment.value = null
        appointmentSummary.value = null
    }

    // Function to start appointment
    fun onStartAppointment(createAppointmentPayload: CreateAppointmentPayload, selectedConversationMappingId: Int) {
        // The payload and mapping id are handed to startAppointmentWork in a background coroutine.
        // This method returns right away.
        coroutineScope.launch {
            startAppointmentWork(createAppointmentPayload, selectedConversationMappingId)
        }
    }

    // Function to stop appointment
    fun onStopAppointment() {
        // The recording flag is cleared first, and all three loading flags are raised so the
        // report pages wait for the summary and diarization events that clear them.
        coroutineScope.launch {
            try {
                appState.updateIsRecording(false)
                appointmentReportPageLoading.value = true
                appointmentTranscriptPageLoading.value = true
                appointmentSummaryPageLoading.value = true
                // Requires an appointment with an id. With none, the !! throws
                // NullPointerException, which the catch below reports as a stop-recording error.
                audioUploadingUseCase.stopUploadAudio(UUID.fromString(appointment.value?.appointmentId!!))
                // 128 is the status code sent for a stopped appointment
                updateAppointmentStatus(appointment.value?.appointmentId!!, 128, OffsetDateTime.now(ZoneOffset.UTC))
                // Local status changes to STOPPED only after the upload has stopped and the server
                // status call has returned. With no appointment, the copy is null and the
                // appointment stays null.
                updateAppointment(appointment.value?.copy(appointmentStatus = AppointmentStatus.STOPPED))
            } catch (e: Exception) {
                handleException(appState, e, "error.stop.recording")
                LogHelper.logAsync("Stop recording error: $e")
            }
        }
    }

    // Function to pause appointment
    fun onPauseAppointment() {
        coroutineScope.launch {
            try {
                audioUploadingUseCase.pauseUploadAudio()
                // PAUSED is set locally only after the use case returns, so a failed pause leaves
                // the status unchanged.
                updateAppointment(appointment.value?.copy(appointmentStatus = AppointmentStatus.PAUSED))
            } catch (e: Exception) {
                handleException(appState, e, "error.pause.appointment")
            }
        }
    }

    // Function to continue appointment
    fun onContinueAppointment() {
        coroutineScope.launch {
            try {
                audioUploadingUseCase.continueUploadAudio()
                // Mirrors onPauseAppointment: STARTED is set only after uploading resumes.
                updateAppointment(appointment.value?.copy(appointmentStatus = AppointmentStatus.STARTED))
            } catch (e: Exception) {
                handleException(appState, e, "error.continue.appointment")
            }
        }
    }


    // Function to handle delete clicked
    fun onDeleteClicked(appointmentId: String?) {
        // Opens the confirmation dialog. The id is kept so the dialog can pass it to
        // onDeleteConfirmation.
        _showAlertBox.value = true
        _selectedAppointmentIdForDeletion.value = appointmentId
    }

    // Function to update search query
    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
    }

    // Function to update selected filter type
    fun updateSelectedFilterType(filterType: AppointmentFilterType) {
        _selectedFilterType.value = filterType
    }

    /**
     * Forwards to the injected check, so the class-level default can be replaced.
     */
    private fun isNetworkAvailable(serverUrl: String): Boolean = networkCheck(serverUrl)

    // Filters appointments based on search queries and sorting and filtering options using the StateFlow combine operator.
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


    // Function to fetch appointments
    fun fetchAppointments() {
        // When the service URL is unreachable by the injected check, nothing is launched and the
        // current list stays shown.
        if (isNetworkAvailable("https://consultation-service.example")) {
            coroutineScope.launch {
                try {
                    val appointments = appointmentUseCase.getAllAppointments()
                    // A null result keeps the previous list rather than clearing it.
                    if (appointments != null) _appointments.value = appointments
                } catch (e: Exception) {
                    handleException(appState, e, "error.appointments.fetch")
                }
            }
        }
    }


    // Function to get appointment
    fun getAppointment(appointmentId: String) {
        // Unlike loadAppointmentData, this refreshes only the appointment itself and leaves the
        // client, times and summary untouched.
        coroutineScope.launch {
            try {
                val response = appointmentUseCase.getAppointment(appointmentId, Labels.selectedLanguage.value.code, false)
                response?.let {
                    it.data?.appointmentDetails?.let { details ->
                        updateAppointment(details)
                    }
                }
            } catch (e: Exception) {
                handleException(appState, e, "error.fetch.appointment")
            }
        }
    }

    // Function to dispose of the coroutine scope
    fun dispose() {
        // After this call, later launches on the scope do not run, and the capture and grouping
        // pipelines stop, so the instance should not be reused.
        coroutineScope.cancel()
    }

    // Function to open health talk site
    fun openHealthTalkSite() {
        coroutineScope.launch {
            try {
                // Runs in a coroutine, and any exception from opening the URL is reported through
                // handleException.
                appState.openUrlSafe("https://portal.example")
            } catch (e: Exception) {
                handleException(appState, e, "error.url.open")
            }
        }
    }
}
