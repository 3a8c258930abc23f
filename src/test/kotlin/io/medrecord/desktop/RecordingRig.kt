package io.medrecord.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.*
import io.ktor.serialization.kotlinx.json.json
import io.medrecord.desktop.api.*
import io.medrecord.desktop.api.impl.StompConnectionServiceImpl
import io.medrecord.desktop.handler.StompConnectionManager
import io.medrecord.desktop.helper.WindowsSecureStorageHelper
import io.medrecord.desktop.repository.*
import io.medrecord.desktop.service.AudioCaptureHandler
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.AzureTokenStorage
import io.medrecord.desktop.usecase.*
import io.medrecord.desktop.util.DesktopUrlLauncher
import io.medrecord.desktop.viewmodel.*
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.*
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.java_websocket.WebSocket
import org.java_websocket.WebSocketImpl
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

internal const val APPT_ID = "3f2b6c1e-8d4a-4f0e-9b7a-1c2d3e4f5a6b"

internal class Call(val method: HttpMethod, val url: Url, val body: ByteArray) {
    val path get() = url.encodedPath
    val json: JsonObject get() = Json.parseToJsonElement(body.decodeToString()).jsonObject
    override fun toString() = "${method.value} $url"

    /** The audio bytes of the WAV in an upload-audio multipart body. */
    val wavPcm: ByteArray get() {
        val wav = String(body, Charsets.ISO_8859_1).indexOf("RIFF")
        val size = java.nio.ByteBuffer.wrap(body, wav + 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int
        return body.copyOfRange(wav + 44, wav + 44 + size)
    }
}

/** A client set up like HttpClientProvider's shared one; every request is logged in [calls]. */
internal fun recordingClient(calls: MutableList<Call>, dispatcher: CoroutineDispatcher? = null) =
    HttpClient(MockEngine.create {
        dispatcher?.let { this.dispatcher = it }
        addHandler { r ->
            calls += Call(r.method, r.url, r.body.toByteArray())
            fun ok(body: String) = respond(body, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
            when (r.method.value + " " + r.url.encodedPath) {
                "GET /person/u-doc/network/other" -> ok("""[{"id":"p1","userId":"c-1","name":{"text":"Ada Client"}}]""")
                "POST /person/managed" -> ok("""{"id":"p-new","email":"","status":"ACTIVE"}""")
                "GET /api/conversationMapping" -> ok("""[{"id":7,"name":"Intake","steps":[{"value":"Complaint"}]},{"id":8,"name":"Follow-up"}]""")
                "GET /api/conversationMapping/by-id" -> ok("""{"id":${r.url.parameters["id"]},"name":"Intake","steps":[]}""")
                "PATCH /api/appointment/assign-conversation-mapping" -> ok("""{"data":{"id":8,"name":"Follow-up"}}""")
                "POST /api/appointment" -> ok("\"$APPT_ID\"")
                "PUT /api/appointment/update-participants" -> ok("""{"data":[]}""")
                "PATCH /api/appointment/update-status", "POST /api/transcript/upload-audio" -> ok("")
                else -> respond("", HttpStatusCode.NotFound)
            }
        }
    }) {
        expectSuccess = true
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        defaultRequest { contentType(ContentType.Application.Json) }
    }

/** The STOMP server side on localhost: logs every frame, answers CONNECT and can push MESSAGE frames. */
internal class StompServer : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    val frames = CopyOnWriteArrayList<String>()
    val connections = CopyOnWriteArrayList<WebSocket>()
    /** false: a CONNECT is answered by closing the socket. */
    @Volatile var answerConnect = true
    private val started = CountDownLatch(1)

    init { isReuseAddr = true; start(); started.await(5, TimeUnit.SECONDS) }
    val url get() = "ws://127.0.0.1:$port/ws"
    override fun onStart() = started.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) { connections += conn }
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) {}
    override fun onMessage(conn: WebSocket, message: String) {
        if (message.isBlank()) return
        frames += message
        if (message.startsWith("CONNECT\n")) {
            if (answerConnect) conn.sendFlushed("CONNECTED\nversion:1.2\n\n\u0000") else conn.close()
        }
    }

    /**
     * Sends [text] and raises the write demand again until it has left: the library's selector can
     * drop a demand raised while it is writing, which leaves the frame queued and unsent.
     */
    private fun WebSocket.sendFlushed(text: String) {
        send(text)
        while (isOpen && (this as WebSocketImpl).outQueue.isNotEmpty()) { onWriteDemand(this); Thread.sleep(1) }
    }

    /** JSON bodies of the SEND frames to [destination], in arrival order. */
    fun sent(destination: String) = frames.filter { it.startsWith("SEND\ndestination:$destination\n") }
        .map { Json.parseToJsonElement(it.substringAfter("\n\n").trimEnd('\u0000')).jsonObject }

    fun push(destination: String, body: String) =
        connections.last().sendFlushed("MESSAGE\ndestination:$destination\nmessage-id:1\nsubscription:s\n\n$body\u0000")
}

/** Stands in for the native capture only (JNI is not on the test class path); logs what it is told. */
internal class CaptureLog : AudioCaptureHandler {
    val calls = CopyOnWriteArrayList<String>()
    var uploader: AudioUploader? = null
    /** The microphone and system-audio flag of the last start. */
    var device: Pair<String, Boolean>? = null
    override fun setAudioUploader(audioUploader: AudioUploader?) { uploader = audioUploader }
    override fun startCapture(appointmentId: UUID?, includeSystemAudio: Boolean, microphoneName: String, onWavReady: ((ByteArray) -> Unit)?) {
        calls += "start $appointmentId"
        device = microphoneName to includeSystemAudio
    }
    override suspend fun stopCapture() { calls += "stop" }
    override fun pauseCapture() { calls += "pause" }
    override fun continueCapture() { calls += "continue" }
    override fun isCapturing() = false
    override suspend fun updateCaptureSettings(includeSystemAudio: Boolean, microphoneName: String) {}
    override fun setVolumeLevelListener(listener: (Float) -> Unit) {}
    override fun onRejoinedAfterReconnect(appointmentId: UUID?, onWavReady: (ByteArray) -> Unit) { calls += "rejoined $appointmentId" }
}

/**
 * The recording side joined as the Koin modules join it, over one logging client and the local STOMP
 * server. The view models' default dispatcher runs one coroutine at a time in launch order.
 */
internal class RecordingRig(
    val server: StompServer? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
    val stompScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    val calls = CopyOnWriteArrayList<Call>()
    val client = recordingClient(calls, dispatcher.takeIf { it is TestDispatcher })
    val stomp = StompConnectionServiceImpl(server?.url ?: "ws://127.0.0.1:9/ws", stompScope)
    val appState = AppState(DesktopUrlLauncher(), StompConnectionManager(stomp))
    val capture = CaptureLog()
    val appointmentUseCase = AppointmentUseCase(AppointmentRepository(AppointmentApiService(client)))
    val audio = AudioUploadingUseCase(
        HubConnectionRepository(stomp), TokenRepository(TokenApiService(client)), appState,
        appointmentUseCase, AzureTokenStorage(WindowsSecureStorageHelper), capture,
    )
    val appointments = AppointmentViewModel(appState, appointmentUseCase, audio, dispatcher)
    val mappings = ConversationMappingViewModel(
        appState, ConversationMappingUseCase(ConversationMappingRepository(ConversationMappingApiService(client))), audio, dispatcher,
    )
    val users = UserViewModel(appState, InitUserUseCase(PersonRepository(PersonApiService(client))), networkCheck = { true }, dispatcher = dispatcher)
    val webSocket = WebSocketViewModel(appointments, mappings, audio)

    fun close() {
        stompScope.cancel()
        server?.stop(500)
    }
}

/** Waits in real time (the socket threads are real) until [condition] holds. */
internal suspend fun awaitTrue(what: String, condition: () -> Boolean) = withContext(Dispatchers.Default) {
    try {
        withTimeout(5_000) { while (!condition()) delay(10) }
    } catch (e: Exception) {
        throw AssertionError("timed out waiting for $what")
    }
}
