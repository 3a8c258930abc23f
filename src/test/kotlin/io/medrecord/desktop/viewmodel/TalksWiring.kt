/*
 * Builds the HTTP client and view models the talk and translation tests share. talksClient copies
 * the shared client's JSON setup over a MockEngine running on the caller's dispatcher, and
 * TalksWiring joins the appointment and conversation-mapping view models over one client, both
 * tied to the same AppState and AudioUploadingUseCase. The websocket is replaced by NoStomp, so
 * these view models reach the network only through the mock client.
 */
package io.medrecord.desktop.viewmodel

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.*
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.*
import io.ktor.serialization.kotlinx.json.json
import io.medrecord.desktop.api.*
import io.medrecord.desktop.handler.StompConnectionManager
import io.medrecord.desktop.helper.WindowsSecureStorageHelper
import io.medrecord.desktop.model.event.AppointmentEvent
import io.medrecord.desktop.repository.*
import io.medrecord.desktop.service.DesktopAudioCaptureHandler
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.AzureTokenStorage
import io.medrecord.desktop.usecase.*
import io.medrecord.desktop.util.DesktopUrlLauncher
import java.nio.file.Files
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.serialization.json.Json

/** An HttpClient set up like HttpClientProvider's shared client, answered by [handler]. */
internal fun talksClient(
    dispatcher: CoroutineDispatcher,
    handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData,
) = HttpClient(MockEngine(MockEngineConfig().apply { this.dispatcher = dispatcher; addHandler(handler) })) {
    // Non-2xx answers throw, so an error status given to talksJson reaches the code under test as
    // an exception.
    expectSuccess = true
    // Unknown keys are ignored, so a reply may carry fields the payload classes lack.
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    // Every request is marked as JSON unless it sets its own content type.
    defaultRequest { contentType(ContentType.Application.Json) }
}

/**
 * Answers with the body as JSON; the status defaults to 200.
 */
internal fun MockRequestHandleScope.talksJson(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
    respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))

/** The websocket is not part of these jobs; nothing here reaches it. */
private object NoStomp : StompConnectionService {
    // Connecting and sending throw, so any use of the websocket fails the test.
    override suspend fun initConnection(onEvent: (AppointmentEvent) -> Unit) = error("no websocket in these tests")
    override fun isConnected() = false
    override suspend fun stopConnection(isIntentional: Boolean) {}
    override suspend fun send(destination: String, data: Any) = error("no websocket in these tests")
}

/**
 * A new AppState on every call, with the desktop URL launcher and a stomp manager over NoStomp.
 */
internal fun talksAppState() = AppState(DesktopUrlLauncher(), StompConnectionManager(NoStomp))

/** The view models joined as the Koin modules join them, over one client. */
internal class TalksWiring(client: HttpClient, dispatcher: CoroutineDispatcher, online: Boolean = true) {
    val appState = talksAppState()
    // One instance is shared by the uploading use case and the appointment view model.
    private val appointmentUseCase = AppointmentUseCase(AppointmentRepository(AppointmentApiService(client)))
    // Offline audio goes to a new temporary directory for each wiring.
    private val audioUploadingUseCase = AudioUploadingUseCase(
        HubConnectionRepository(NoStomp), TokenRepository(TokenApiService(client)), appState,
        appointmentUseCase, AzureTokenStorage(WindowsSecureStorageHelper),
        DesktopAudioCaptureHandler(appState, Files.createTempDirectory("talks-offline").toFile()),
    )
    // networkCheck returns the online flag fixed at construction; Eagerly starts shared flows at
    // once instead of waiting for a subscriber.
    val appointments = AppointmentViewModel(
        appState, appointmentUseCase, audioUploadingUseCase, dispatcher, networkCheck = { online },
        sharingStarted = SharingStarted.Eagerly,
    )
    val mappings = ConversationMappingViewModel(
        appState, ConversationMappingUseCase(ConversationMappingRepository(ConversationMappingApiService(client))),
        audioUploadingUseCase, dispatcher,
    )
}
