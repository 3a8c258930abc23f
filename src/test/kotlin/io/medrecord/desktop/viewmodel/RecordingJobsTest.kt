/*
 * Drives the recording workflow of the appointment and conversation-mapping view models through a
 * RecordingRig. HTTP calls are collected in r.calls, STOMP frames the app sends are read back from
 * the rig's server, and audio capture commands are recorded in r.capture.calls, so each test
 * checks all three sides of one user action. Tests that need the websocket build their rig through
 * connected, which waits for the connection and any rejoin traffic and then clears it. Tests on a
 * StandardTestDispatcher drain work with advanceUntilIdle, while socket-backed tests poll with
 * awaitTrue. The rig and the process-wide SessionManager.userId are reset after every test.
 */
package io.medrecord.desktop.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import io.medrecord.desktop.*
import io.medrecord.desktop.api.impl.RestAudioUploader
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.Screen
import io.medrecord.desktop.model.TalkSubScreen
import io.medrecord.desktop.model.dto.HumanNamePayload
import io.medrecord.desktop.model.dto.PersonPayload
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.enums.AppointmentStatus.*
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.ui.screens.home.talk.NewTalkScreen
import java.time.OffsetDateTime
import javax.sound.sampled.Mixer
import kotlin.test.*
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.jsonPrimitive

class RecordingJobsTest {
    /**
     * A getter, so it is read on each access: the expected JSON uses the language Labels has
     * selected when the assertion runs, not when the test class was built.
     */
    private val lang get() = Labels.selectedLanguage.value.code
    /**
     * Holds the rig a test built so tearDown can close it; it stays null in a test that never
     * assigns one.
     */
    private var rig: RecordingRig? = null

    @AfterTest
    fun tearDown() {
        // The safe call skips closing when no rig was made.
        rig?.close()
        // SessionManager is an object shared by the whole test run, so a user id left here would
        // leak into the next test.
        SessionManager.userId = null
    }

    /** A rig whose socket is connected, with a recording running for [APPT_ID] unless [recording] is false. */
    private suspend fun connected(recording: Boolean = true) = RecordingRig(StompServer()).also { r ->
        rig = r
        if (recording) {
            // Marking the app as recording and the appointment as STARTED before the socket
            // connects is what makes the connect path rejoin the call.
            r.appState.updateIsRecording(true)
            r.appointments.updateAppointment(AppointmentPayload(appointmentId = APPT_ID, appointmentStatus = STARTED))
        }
        var connected = false
        // The callback flips the flag instead of the test suspending on the connection, so the
        // wait below polls it.
        r.webSocket.maybeStartWebSocket(r.stompScope) { connected = true }
        awaitTrue("socket connected") { connected }
        if (recording) {
            // Connecting while recording rejoins the call; each test starts after that.
            awaitTrue("rejoined") { r.server!!.sent("/app/transcript/join-call").size == 1 && r.capture.calls.size == 1 }
            // Clearing the rejoin traffic means later single() and size checks count only the
            // frames and capture calls caused by the step under test.
            r.server!!.frames.clear()
            r.capture.calls.clear()
        }
    }

    @Test
    fun `new talk lists the clients, adds a new client as the selection and picks the first mapping`() = runTest {
        // Runs the view models on the test's scheduler, so advanceUntilIdle completes every
        // launched fetch before the asserts.
        val r = RecordingRig(dispatcher = StandardTestDispatcher(testScheduler)).also { rig = it }
        // This id is the one expected in the managingUsers field of the person create request
        // below.
        SessionManager.userId = "u-doc"
        r.users.fetchClientList("u-doc")
        r.mappings.fetchConversationMappingList("en")
        advanceUntilIdle()
        assertEquals(listOf("c-1"), r.users.clientList.value.map { it.userId })
        // Fetching the list also fetches the first mapping by id (7) with its steps in the
        // requested language; that mapping becomes the selection read next.
        assertEquals(
            "https://consultation-service.example/api/conversationMapping/by-id?language=en&id=7&includeSteps=true",
            r.calls.single { it.path.endsWith("/by-id") }.url.toString(),
        )
        val mapping = r.mappings.selectedConversationMapping.value!!
        // The new-talk screen refetches on every recomposition: the same list must not emit anew.
        val list = r.mappings.conversationMappingList.value
        r.mappings.fetchConversationMappingList("en")
        advanceUntilIdle()
        // assertSame checks the very object, so an equal list built anew by the second fetch would
        // fail here.
        assertSame(list, r.mappings.conversationMappingList.value)

        r.appointments.handleNewClient("Nina Nieuw")
        advanceUntilIdle()
        // single() fails if the new client was created twice or not at all.
        val create = r.calls.single { it.path == "/person/managed" }
        assertEquals("POST https://persons-api.example/person/managed", "$create")
        // The typed name is sent as both firstName and text, and the created person, with id
        // p-new, becomes the selected client.
        assertEquals("""{"name":{"firstName":"Nina Nieuw","text":"Nina Nieuw"},"managingUsers":["u-doc"]}""", create.json.toString())
        assertEquals("p-new", r.appointments.selectedClient.value?.id)

        // The base takes the selected client's name and the mapping id as a one-element
        // conversationMappings list.
        r.appointments.prepareNewAppointmentBase(mapping)
        val base = r.appointments.createAppointmentPayload!!
        assertEquals(listOf(7), base.conversationMappings)
        assertEquals("Nina Nieuw", base.patientName)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a mapping picked offline gets its appointment base once back online`() = runComposeUiTest {
        val r = RecordingRig().also { rig = it }
        // Compose state, so setting it recomposes NewTalkScreen with the new online flag.
        var online by mutableStateOf(false)
        // The mapping is already selected before the screen first composes.
        r.mappings.selectedConversationMapping.value = ConversationMappingPayload(id = 7)
        setContent { NewTalkScreen(online, false, r.mappings, r.appointments, r.users, mutableStateOf(0f)) {} }
        waitForIdle()
        // While offline no appointment base is prepared, even with a mapping selected.
        assertNull(r.appointments.createAppointmentPayload)
        online = true
        waitForIdle()
        // Only the recomposition caused by going online prepares the base from the selected
        // mapping.
        assertEquals(listOf(7), r.appointments.createAppointmentPayload?.conversationMappings)
    }

    @Test
    fun `start recording creates the appointment, sets participants and joins the call`() = runTest {
        // With no recording running, connected skips the rejoin wait and clears nothing.
        val r = connected(recording = false)
        r.appointments.updateSelectedClient(PersonPayload(userId = "c-1", name = HumanNamePayload(text = "Ada Client")))
        r.appointments.prepareNewAppointmentBase(ConversationMappingPayload(id = 7))
        // The mapping id 7 passed here reappears as workflowType "7" in the workflow frame.
        r.appointments.onStartAppointment(r.appointments.createAppointmentPayload!!, 7)
        // Waits for the workflow frame before reading r.calls, because the destructuring below
        // expects the create and participants calls to be there.
        awaitTrue("workflow frame") { r.server!!.sent("/app/transcript/update-workflow-in-use").isNotEmpty() }

        // Takes the first two calls in order, so the appointment create must precede the
        // participants update.
        val (create, participants) = r.calls
        assertEquals("POST https://appointments-api.example/api/appointment", "$create")
        // Compares key names only; startTime and endTime change on every run.
        assertEquals(
            setOf("conversationMappings", "isFaceToFace", "meetingIssue", "patientId", "patientName", "startTime", "endTime"),
            create.json.keys,
        )
        assertEquals("PUT https://appointments-api.example/api/appointment/update-participants", "$participants")
        assertEquals("""{"appointmentId":"$APPT_ID","numberOfParticipants":2}""", participants.json.toString())

        val server = r.server!!
        // The callId is the appointment id returned by the create, and the language is the current
        // label language.
        assertEquals("""{"callId":"$APPT_ID","language":"$lang"}""", server.sent("/app/transcript/join-call").single().toString())
        assertEquals(
            """{"workflowType":"7","callId":"$APPT_ID","language":"$lang"}""",
            server.sent("/app/transcript/update-workflow-in-use").single().toString(),
        )
        assertTrue(r.appState.audioCaptureState.isRecording)
        assertEquals(STARTED, r.appointments.appointment.value?.appointmentStatus)
        assertEquals(listOf("start $APPT_ID"), r.capture.calls)
        // assertIs checks only the type of uploader given to the capture when recording starts.
        assertIs<RestAudioUploader>(r.capture.uploader)
    }

    @Test
    fun `the microphone chosen and the system audio flag reach the capture when recording starts`() = runTest {
        val r = connected(recording = false)
        // With useSameAsSystem false the assertion below expects the picked mixer's name to reach
        // the capture.
        r.appointments.updateUseSameAsSystem(false)
        // Mixer.Info's constructor is protected, hence the anonymous subclass; only the name is
        // compared.
        r.appointments.updateSelectedMic(object : Mixer.Info("Stand-in microphone 2", "", "", "") {})
        r.appointments.updateIsSystemAudioIncluded(true)
        r.appointments.prepareNewAppointmentBase(ConversationMappingPayload(id = 7))
        r.appointments.onStartAppointment(r.appointments.createAppointmentPayload!!, 7)
        // device stays null until capture starts, then holds the microphone name paired with the
        // system-audio flag.
        awaitTrue("capture started") { r.capture.device != null }
        assertEquals("Stand-in microphone 2" to true, r.capture.device)
    }

    @Test
    fun `a start time picked after the screen opened is the start of the created talk`() = runTest {
        val r = connected(recording = false)
        r.appointments.prepareNewAppointmentBase(ConversationMappingPayload(id = 7))
        // Two hours ahead and cut to whole minutes, so it differs from the time the base was
        // prepared and the parsed startTime can equal it exactly.
        val picked = OffsetDateTime.now().plusHours(2).withSecond(0).withNano(0)
        // Set after the base was prepared, so the create request must take startTime at start
        // instead of any value held in the base.
        r.appointments.startTime.value = picked
        r.appointments.onStartAppointment(r.appointments.createAppointmentPayload!!, 7)
        awaitTrue("capture started") { r.capture.device != null }
        // The first call is the appointment create; its startTime string is parsed back and
        // compared.
        assertEquals(picked, OffsetDateTime.parse(r.calls.first().json["startTime"]!!.jsonPrimitive.content))
    }

    @Test
    fun `changing the mapping while recording assigns it, tells the call and collects answered questions`() = runTest {
        // Starts with a recording running for APPT_ID and the rejoin traffic cleared.
        val r = connected()
        r.mappings.updateSelectedConversationMapping(false, APPT_ID, ConversationMappingPayload(id = 8))
        // Waits for the selected mapping named Follow-up and the workflow frame together, so
        // neither assertion below races the other.
        awaitTrue("mapping assigned and sent") {
            r.mappings.selectedConversationMapping.value?.name == "Follow-up" &&
                r.server!!.sent("/app/transcript/update-workflow-in-use").isNotEmpty()
        }
        // single(): changing the mapping makes exactly one HTTP call, the assignment PATCH.
        val assign = r.calls.single()
        assertEquals("PATCH https://consultation-service.example/api/appointment/assign-conversation-mapping", "$assign")
        assertEquals("""{"appointmentId":"$APPT_ID","conversationMappingId":8}""", assign.json.toString())
        assertEquals(
            """{"workflowType":"8","callId":"$APPT_ID","language":"$lang"}""",
            r.server!!.sent("/app/transcript/update-workflow-in-use").single().toString(),
        )

        // The %s slot takes the answered questions of each pushed event; processedWorkflowType
        // matches mapping 8 assigned above.
        val event = """{"answeredQuestions":[%s],"suggestedQuestions":[],"processedWorkflowType":8}"""
        // Two events pushed in turn, two answers then one: the expected list q1, q2, q3 shows
        // answers accumulate across events in arrival order instead of being replaced.
        r.server!!.push("/user/queue/sendWorkflowData", event.format("""{"id":"q1","patientAnswer":"a"},{"id":"q2","patientAnswer":"b"}"""))
        r.server!!.push("/user/queue/sendWorkflowData", event.format("""{"id":"q3","patientAnswer":"c"}"""))
        // answeredQuestion may hold nulls, so both checks filter them out.
        awaitTrue("answers") { r.appointments.answeredQuestion.filterNotNull().any { it.id == "q3" } }
        assertEquals(listOf("q1", "q2", "q3"), r.appointments.answeredQuestion.filterNotNull().map { it.id })
    }

    @Test
    fun `pause and resume switch the appointment state and the capture`() = runTest {
        // No socket needed here, so a rig on the test scheduler is enough and advanceUntilIdle
        // completes each step.
        val r = RecordingRig(dispatcher = StandardTestDispatcher(testScheduler)).also { rig = it }
        // Sets the same recording state connected would, without connecting.
        r.appState.updateIsRecording(true)
        r.appointments.updateAppointment(AppointmentPayload(appointmentId = APPT_ID, appointmentStatus = STARTED))
        r.appointments.onPauseAppointment()
        advanceUntilIdle()
        assertEquals(PAUSED, r.appointments.appointment.value?.appointmentStatus)
        assertEquals(listOf("pause"), r.capture.calls)
        r.appointments.onContinueAppointment()
        advanceUntilIdle()
        assertEquals(STARTED, r.appointments.appointment.value?.appointmentStatus)
        assertEquals(listOf("pause", "continue"), r.capture.calls)
        // Resuming leaves the app recording.
        assertTrue(r.appState.audioCaptureState.isRecording)
        // Neither pause nor continue makes an HTTP call.
        assertTrue(r.calls.isEmpty())
    }

    @Test
    fun `stop sends process-stream and status 128, then the diarization opens the report`() = runTest {
        val r = connected()
        // The NewTalk sub-screen on Home is the starting point the diarization event must move
        // away from.
        r.appState.currentScreen = Screen.Home
        r.appointments.updateCurrentTalkSubScreen(TalkSubScreen.NewTalk)
        r.appointments.onStopAppointment()
        // Polls until STOPPED, as the other socket-backed tests do.
        awaitTrue("stopped") { r.appointments.appointment.value?.appointmentStatus == STOPPED }

        assertEquals(listOf("stop"), r.capture.calls)
        assertEquals("""{"appointmentId":"$APPT_ID","language":"$lang"}""", r.server!!.sent("/app/transcript/process-stream").single().toString())
        val status = r.calls.single()
        // The query string is cut off before comparing the address; its parameters are checked one
        // by one below.
        assertEquals("PATCH https://appointments-api.example/api/appointment/update-status", "$status".substringBefore('?'))
        assertEquals(APPT_ID, status.url.parameters["appointmentId"])
        assertEquals("128", status.url.parameters["status"])
        // Only checks that endTime parses as an OffsetDateTime, since its value depends on the
        // clock.
        OffsetDateTime.parse(status.url.parameters["endTime"])
        assertFalse(r.appState.audioCaptureState.isRecording)

        // Pushes the multi-message event after the stop, which is what should open the report.
        r.server!!.push(
            "/user/queue/sendMultipleMessagesToCall",
            """{"transcriptMessages":[{"key":"Speaker 1","value":{"text":"Hello"}}],"appointmentName":"Talk"}""",
        )
        awaitTrue("report opened") { r.appointments.currentTalkSubScreen.value is TalkSubScreen.TalkReport }
        // The report sub-screen opens with a null argument.
        assertEquals(TalkSubScreen.TalkReport(null), r.appointments.currentTalkSubScreen.value)
        assertEquals("Hello", r.appointments.appointmentDiarization.value?.transcriptMessages?.single()?.value?.text)
        // Loading is expected to be over once the diarization has arrived.
        assertFalse(r.appointments.appointmentReportPageLoading.value)
    }
}
