/*
 * Exercises AppointmentViewModel, together with ConversationMappingViewModel on the report page,
 * against a fake HTTP client. wiring and openReport each build a client on a
 * StandardTestDispatcher tied to the test scheduler. Each client records every request in requests
 * and answers by method and path, so advanceUntilIdle runs the view models' work to the end before
 * the assertions. The list tests cover fetching, grouping by date, search, sort order, deletion
 * behind its confirm box, and offline and server failures. The report tests cover loading a talk
 * and switching its mapping. Every test that builds a view model disposes it, and DesktopFixture
 * counts the log bodies that failures produce.
 */
package io.medrecord.desktop.viewmodel

import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.medrecord.desktop.DesktopFixture
import io.medrecord.desktop.awaitTrue
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.dto.appointment.AppointmentPayload
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.enums.AppointmentFilterType
import io.medrecord.desktop.state.SessionManager
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.test.*
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.test.*

class AppointmentViewModelTest {
    // today is read in the system zone, the same zone talk uses to build start times, so each talk
    // lands on its intended date.
    private val today = LocalDate.now()
    // Builds a talk starting at the given hour in the system zone; a null day gives a talk with no
    // start time.
    private fun talk(id: String?, name: String?, day: LocalDate?, hour: Int = 12) = AppointmentPayload(
        id, name, day?.atTime(LocalTime.of(hour, 0))?.atZone(ZoneId.systemDefault())?.toOffsetDateTime(),
    )
    // Mutable so the DELETE route can remove a talk and later GETs serve the shorter list. One
    // name is lower-case and two share a prefix, which the search and name-order checks rely on.
    private val talks = mutableListOf(
        talk("a1", "Anna", today, 9), talk("b1", "bob", today, 14),
        talk("c1", "Carl", today.minusDays(1)), talk("a2", "Anna Berg", today.minusDays(5)),
    )
    // Shared by every client a test builds, so assertions see all requests in the order they were
    // sent.
    private val requests = mutableListOf<HttpRequestData>()

    // SessionManager is a shared object, so a user id is set before each test and the session is
    // cleared after it.
    @BeforeTest fun signIn() { SessionManager.userId = "user-1" }
    @AfterTest fun signOut() { SessionManager.clearSession() }

    private fun TestScope.wiring(online: Boolean = true, failWith: HttpStatusCode? = null): TalksWiring {
        // Tying the dispatcher to testScheduler lets advanceUntilIdle also drive the client's
        // calls.
        val dispatcher = StandardTestDispatcher(testScheduler)
        val client = talksClient(dispatcher) { request ->
            requests += request
            val path = request.url.encodedPath
            when {
                // failWith takes precedence, so every request answers with that status and an
                // empty JSON object.
                failWith != null -> talksJson("{}", failWith)
                request.method == HttpMethod.Get && path == "/api/appointment/all" ->
                    talksJson(Json.encodeToString(ListSerializer(AppointmentPayload.serializer()), talks))
                request.method == HttpMethod.Delete && path.startsWith("/api/appointment/") -> {
                    // The id is the last path segment: DELETE /api/appointment/c1 removes c1 from
                    // the served list.
                    talks.removeAll { it.appointmentId == path.substringAfterLast('/') }
                    talksJson("")
                }
                else -> error("unexpected ${request.method.value} ${request.url}")
            }
        }
        return TalksWiring(client, dispatcher, online)
    }

    // Reduces the grouped state to ids per date, in display order, for compact equality checks.
    private fun AppointmentViewModel.shown() =
        groupedAppointments.value.byDate.mapValues { (_, list) -> list.map(AppointmentPayload::appointmentId) }

    @Test
    fun talkListIsGroupedByDateNarrowedBySearchAndSortedByFilter() = runTest {
        val vm = wiring().appointments
        vm.fetchAppointments()
        advanceUntilIdle()
        assertEquals("/api/appointment/all", requests.single().url.encodedPath)
        // By date, the later hour comes first within a day: b1 at 14:00 before a1 at 9:00.
        assertEquals(
            mapOf(today to listOf("b1", "a1"), today.minusDays(1) to listOf("c1"), today.minusDays(5) to listOf("a2")),
            vm.shown(),
        )

        // Search ignores case, so ANNA keeps a1 and a2, and the dates left without talks drop out
        // of the map.
        vm.updateSearchQuery("ANNA")
        advanceUntilIdle()
        assertEquals(mapOf(today to listOf("a1"), today.minusDays(5) to listOf("a2")), vm.shown())

        // With search cleared, BY_NAME orders today's talks by name, giving a1 before b1.
        vm.updateSearchQuery("")
        vm.updateSelectedFilterType(AppointmentFilterType.BY_NAME)
        advanceUntilIdle()
        assertEquals(
            mapOf(today to listOf("a1", "b1"), today.minusDays(1) to listOf("c1"), today.minusDays(5) to listOf("a2")),
            vm.shown(),
        )
        vm.dispose()
    }

    @Test
    fun confirmingDeleteRemovesTheTalkAndCancelKeepsIt() = runTest {
        val vm = wiring().appointments
        vm.fetchAppointments()
        advanceUntilIdle()

        // A delete click only opens the confirm box and records the id; nothing is sent until
        // confirmation.
        vm.onDeleteClicked("c1")
        assertTrue(vm.showAlertBox.value)
        vm.onDismissAlertBox()
        advanceUntilIdle()
        assertFalse(vm.showAlertBox.value)
        assertTrue(requests.none { it.method == HttpMethod.Delete })
        assertEquals(listOf("c1"), vm.shown()[today.minusDays(1)])

        vm.onDeleteClicked("c1")
        // Confirmation is given the recorded id, as the dialog would pass it.
        vm.onDeleteConfirmation(vm.selectedAppointmentIdForDeletion.value!!)
        advanceUntilIdle()
        assertEquals("/api/appointment/c1", requests.single { it.method == HttpMethod.Delete }.url.encodedPath)
        // Yesterday's only talk is gone, so its date key is gone as well.
        assertNull(vm.shown()[today.minusDays(1)])
        assertFalse(vm.showAlertBox.value)
        assertNull(vm.selectedAppointmentIdForDeletion.value)
        vm.dispose()
    }

    @Test
    fun offlineFetchSendsNothingAndServerErrorsShowTheirLabel() = runTest {
        DesktopFixture().use { logs ->
            val offline = wiring(online = false).appointments
            offline.fetchAppointments()
            advanceUntilIdle()
            assertTrue(requests.isEmpty())
            offline.dispose()

            // Each failure writes its own label to globalError and produces one log body, two in
            // all.
            val failing = wiring(failWith = HttpStatusCode.InternalServerError)
            failing.appointments.fetchAppointments()
            advanceUntilIdle()
            assertEquals(Labels.static("error.appointments.fetch"), failing.appState.globalError)

            failing.appointments.onDeleteClicked("a1")
            failing.appointments.onDeleteConfirmation("a1")
            advanceUntilIdle()
            assertEquals(Labels.static("error.appointment.delete"), failing.appState.globalError)
            // After a failed delete the confirm box stays open.
            assertTrue(failing.appointments.showAlertBox.value)
            failing.appointments.dispose()
            awaitTrue { logs.lokiBodies.size == 2 }
        }
    }

    @Test
    fun groupingSkipsTalksWithoutIdOrStartAndPutsTodayAndYesterdayFirst() {
        val list = listOf(
            talk("old", "Zed", today.minusDays(3)), talk("future", "Amy", today.plusDays(2)),
            talk("y", null, today.minusDays(1)), talk("t", "Tom", today),
            talk("", "Blank id", today), talk("nostart", "No start", null),
        )
        // A one-space query counts as no search, so the nameless talk is kept; the blank-id talk
        // and the talk with no start are dropped.
        val byDate = groupAppointments(list, AppointmentFilterType.BY_DATE, " ").byDate
        // Today and yesterday come first, then the remaining dates, here the later one before the
        // earlier.
        assertEquals(listOf(today, today.minusDays(1), today.plusDays(2), today.minusDays(3)), byDate.keys.toList())
        // The blank-id talk falls on today but is dropped, leaving only t.
        assertEquals(listOf("t"), byDate[today]!!.map { it.appointmentId })

        // A talk without a name is dropped by any search; "m" matches Tom and Amy.
        val searched = groupAppointments(list, AppointmentFilterType.BY_NAME, "m").byDate
        // Only dates with a match remain, and today is still first.
        assertEquals(listOf(today, today.plusDays(2)), searched.keys.toList())
    }

    // A getter, so the expected language parameter follows whatever language is selected when the
    // assertion runs.
    private val lang get() = Labels.selectedLanguage.value.code

    /** The report as TalkScreen's LaunchedEffect opens it, over a server holding talk r1. */
    private fun TestScope.openReport(): TalksWiring {
        val dispatcher = StandardTestDispatcher(testScheduler)
        // Serves the details, summary, mapping list, mapping assignment and regeneration routes
        // for talk r1; any other path fails the test.
        val client = talksClient(dispatcher) { request ->
            requests += request
            when (request.url.encodedPath) {
                "/api/appointment" -> talksJson(
                    """{"data":{"appointmentDetails":{"appointmentId":"r1","meetingIssue":"Anna","patientId":"p1",
                    "startTime":"2024-05-01T10:15:30Z","endTime":"2024-05-01T10:45:00Z","numberOfParticipants":3},
                    "patientDetails":{"firstName":"Anna","lastName":"Jansen"}}}"""
                )
                "/api/callreport/summary" -> talksJson(
                    """{"appointmentName":"Anna","customSummaries":{"intake":{"complaint":"Headache"}},
                    "transcriptWithRoles":[{"key":"Doctor","value":{"id":"m1","text":"How are you?"}}]}"""
                )
                "/api/conversationMapping/appointment" -> talksJson(
                    """[{"id":1,"name":"Intake","summaryFieldName":"intake","isAppointmentCm":true},
                    {"id":2,"name":"SOEP","summaryFieldName":"soep","isAppointmentCm":false}]"""
                )
                "/api/appointment/assign-conversation-mapping" ->
                    talksJson("""{"data":{"id":2,"name":"SOEP","summaryFieldName":"soep","isAppointmentCm":true}}""")
                "/api/callreport/regenerate" -> talksJson("""{"summary":{"customSummaries":{"soep":{"subjective":"Tired"}}}}""")
                else -> error("unexpected ${request.url}")
            }
        }
        return TalksWiring(client, dispatcher).apply {
            // Both loading flags are raised first, as the screen does, so the tests can see the
            // loads clear them.
            appointments.appointmentTranscriptPageLoading.value = true
            appointments.appointmentSummaryPageLoading.value = true
            appointments.loadAppointmentData("r1")
            // The mapping list is fetched alongside the talk; the entry marked isAppointmentCm, id
            // 1, becomes the selected mapping.
            mappings.getConversationMappingsByAppointment("r1")
        }
    }

    // Returns the named query parameter values of the latest request to path, with null for any
    // that is absent.
    private fun params(path: String, vararg names: String) =
        requests.last { it.url.encodedPath == path }.url.parameters.let { q -> names.map { q[it] } }

    @Test
    fun openingAReportFillsTranscriptSummaryAndSelectedMapping() = runTest {
        val wiring = openReport()
        advanceUntilIdle()
        val vm = wiring.appointments

        // The details request carries the talk id, the current language and isAudio=false.
        assertEquals(listOf("r1", lang, "false"), params("/api/appointment", "appointmentId", "lang", "isAudio"))
        assertEquals("r1", vm.appointment.value?.appointmentId)
        // The client name joins the first and last name from patientDetails.
        assertEquals("Anna Jansen", vm.selectedClient.value?.name?.text)
        assertEquals(3, vm.numberOfParticipants.value)
        assertEquals("How are you?", vm.appointmentDiarization.value?.transcriptMessages?.single()?.value?.text)
        // toString on a JSON string primitive keeps its quotes, hence the escaped quotes in the
        // expected value.
        assertEquals("\"Headache\"", vm.appointmentSummary.value?.summary?.customSummaries?.get("intake")?.get("complaint").toString())
        assertFalse(vm.appointmentSummaryPageLoading.value || vm.appointmentTranscriptPageLoading.value)
        assertEquals(1, wiring.mappings.selectedConversationMapping.value?.id)
        vm.dispose()
    }

    @Test
    fun pickingAnotherMappingRegeneratesTheSummaryAndTheTalksOwnOnlySelects() = runTest {
        val wiring = openReport()
        advanceUntilIdle()
        val vm = wiring.appointments
        val mappings = wiring.mappings

        // Mapping 2 is not the talk's own, so picking it regenerates the summary with that
        // mapping's id.
        pickMapping(vm, mappings, mappings.conversationMappingList.value.first { it.id == 2 })
        advanceUntilIdle()
        assertEquals(listOf("r1", lang, "2", "false"),
            params("/api/callreport/regenerate", "appointmentId", "language", "conversationMappingId", "isAudio"))
        assertEquals("\"Tired\"", vm.appointmentSummary.value?.summary?.customSummaries?.get("soep")?.get("subjective").toString())
        assertFalse(vm.appointmentSummaryPageLoading.value)
        assertEquals(2, mappings.selectedConversationMapping.value?.id)

        // The count is taken before the talk's own mapping is picked, and must stay the same
        // because that pick only selects.
        val regenerations = requests.count { it.url.encodedPath == "/api/callreport/regenerate" }
        pickMapping(vm, mappings, mappings.conversationMappingList.value.first { it.id == 1 })
        advanceUntilIdle()
        assertEquals(regenerations, requests.count { it.url.encodedPath == "/api/callreport/regenerate" })
        assertEquals(1, mappings.selectedConversationMapping.value?.id)
        vm.dispose()
    }

    @Test
    fun aReportThatFailsToLoadShowsTheError() = runTest {
        DesktopFixture().use { logs ->
            val failing = wiring(failWith = HttpStatusCode.InternalServerError)
            failing.appointments.loadAppointmentData("r1")
            advanceUntilIdle()
            // Exactly one request reaches the server; the failure stops the load there.
            assertEquals("/api/appointment", requests.single().url.encodedPath)
            assertEquals(Labels.static("error.appointments.fetch"), failing.appState.globalError)
            failing.appointments.dispose()
            awaitTrue { logs.lokiBodies.size == 1 }
        }
    }

    @Test
    fun aFailedRegenerationEndsTheSummaryLoading() = runTest {
        DesktopFixture().use {
            val vm = wiring(failWith = HttpStatusCode.InternalServerError).appointments
            // The callback does nothing here; the check is only that loading ends after the
            // regeneration fails.
            vm.onRegenerateSummaryForMapping("r1", ConversationMappingPayload(id = 2)) {}
            advanceUntilIdle()
            assertEquals("/api/callreport/regenerate", requests.single().url.encodedPath)
            assertFalse(vm.appointmentSummaryPageLoading.value)
            vm.dispose()
        }
    }

    /** What TalkScreen's onRegenerateSummaryForMapping does when a mapping is picked on the report. */
    private fun pickMapping(vm: AppointmentViewModel, mappings: ConversationMappingViewModel, mapping: ConversationMappingPayload) {
        // Selection is updated first, then regeneration runs with a callback that reloads the
        // mapping list for r1.
        mappings.updateSelectedConversationMapping(isReportPage = true, appointmentId = "r1", conversationMapping = mapping)
        vm.onRegenerateSummaryForMapping("r1", mapping) { mappings.getConversationMappingsByAppointment("r1") }
    }
}
