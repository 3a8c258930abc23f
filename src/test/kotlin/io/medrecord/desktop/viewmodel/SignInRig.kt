/*
 * Every request goes through a MockEngine that records it as a Call before answering from routes,
 * so tests can add or replace routes between steps and then inspect the paths, JSON fields or form
 * parameters that were sent. Storage is a session file in a new temporary directory with
 * pass-through encryption, and the browser and websocket are objects that throw when used.
 * SessionManager, HttpClientProvider and AppUpdateHandler are process-wide, so init resets them or
 * points them at this rig, and release must run after each test that signs in.
 */
package io.medrecord.desktop.viewmodel

import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import io.ktor.http.parseQueryString
import io.medrecord.desktop.api.OAuthRedirectServer
import io.medrecord.desktop.api.SignInApiService
import io.medrecord.desktop.api.StompConnectionService
import io.medrecord.desktop.api.TokenApiService
import io.medrecord.desktop.api.TwoFaApiService
import io.medrecord.desktop.handler.AppUpdateHandler
import io.medrecord.desktop.handler.SignInResponseHandler
import io.medrecord.desktop.handler.StompConnectionManager
import io.medrecord.desktop.helper.SecureStorageHelper
import io.medrecord.desktop.model.event.AppointmentEvent
import io.medrecord.desktop.network.HttpClientProvider
import io.medrecord.desktop.oauth.DesktopMicrosoftOAuthFlowLauncher
import io.medrecord.desktop.pipeline.AuthPipeline
import io.medrecord.desktop.repository.SignInRepository
import io.medrecord.desktop.repository.TokenRepository
import io.medrecord.desktop.repository.TwoFaRepository
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.state.AuthManager
import io.medrecord.desktop.state.LoginFlowState
import io.medrecord.desktop.state.SessionManager
import io.medrecord.desktop.state.SessionStorage
import io.medrecord.desktop.state.TotpFlowState
import io.medrecord.desktop.usecase.AutoLoginUseCase
import io.medrecord.desktop.usecase.CredentialsLoginUseCase
import io.medrecord.desktop.usecase.MicrosoftLoginUseCase
import io.medrecord.desktop.usecase.TotpUseCase
import io.medrecord.desktop.util.UrlLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The sign-in classes joined as the Koin modules join them, over the client HttpClientProvider
 * builds, with the servers answered by a MockEngine: [routes] maps a path to its answer; the token
 * exchange and whoami answer by default.
 */
internal class SignInRig(browser: UrlLauncher = NoBrowser) {
    /**
     * The status defaults to 200 OK.
     */
    class Reply(val body: String, val status: HttpStatusCode = HttpStatusCode.OK)
    /**
     * The encoded path, the request body as text (empty unless the body is a byte array) and the
     * Authorization header if one was sent.
     */
    class Call(val path: String, val body: String, val authorization: String?)

    /**
     * A concurrent map because tests replace routes while requests from the view models' own
     * dispatchers may be reading it.
     */
    val routes = ConcurrentHashMap<String, (Call) -> Reply>().apply {
        put("/oauth/token") { Reply("""{"access_token":"at-1","refresh_token":"rt-1"}""") }
        put("/token/whoami") { Reply("""{"id":"user-1"}""") }
    }
    /**
     * Copy-on-write, so tests can iterate while requests are still being appended.
     */
    val calls = CopyOnWriteArrayList<Call>()

    private val engine = MockEngine { request ->
        val call = Call(request.url.encodedPath, request.text(), request.headers[HttpHeaders.Authorization])
        calls += call
        // An unknown path gets a 404 with a JSON message instead of an exception.
        val reply = routes[call.path]?.invoke(call) ?: Reply("""{"message":"no route"}""", HttpStatusCode.NotFound)
        respond(reply.body, reply.status, headersOf(HttpHeaders.ContentType, "application/json"))
    }
    /**
     * A factory that always hands back the one engine, so HttpClientProvider builds its client in
     * its own way while every request stays in this rig.
     */
    val client = HttpClientProvider.createClient(object : HttpClientEngineFactory<HttpClientEngineConfig> {
        override fun create(block: HttpClientEngineConfig.() -> Unit) = engine
    })

    val appState = AppState(NoBrowser, StompConnectionManager(NoStomp))
    val loginFlow = LoginFlowState()
    val totpFlow = TotpFlowState()
    /**
     * A new temporary directory per rig, so tests never share a session file.
     */
    val sessionFile = File(Files.createTempDirectory("signin").toFile(), "session.json")
    val storage = SessionStorage(PlainStorage).also { it.sessionFile = sessionFile }
    val authManager = AuthManager(appState, loginFlow, storage)

    private val signIn = SignInRepository(SignInApiService(client))
    private val pipeline = AuthPipeline(appState, TokenRepository(TokenApiService(client)), storage)
    private val handler = SignInResponseHandler(pipeline)

    val credentials = CredentialsLoginViewModel(appState, loginFlow, totpFlow, CredentialsLoginUseCase(signIn, handler, storage))
    val totp = TotpViewModel(appState, loginFlow, TotpUseCase(TwoFaRepository(TwoFaApiService(client)), pipeline))
    /**
     * Only the Microsoft flow gets the browser passed to the rig; with the default NoBrowser any
     * attempt to open a URL throws.
     */
    val login = LoginViewModel(
        appState, loginFlow, totpFlow, AutoLoginUseCase(signIn, handler, storage),
        MicrosoftLoginUseCase(signIn, handler, DesktopMicrosoftOAuthFlowLauncher(OAuthRedirectServer()).also { it.browser = browser }),
        storage, authManager,
    )

    init {
        // Clears any session a previous test left before the provider is pointed at this rig's
        // state and storage.
        SessionManager.clearSession()
        // Runs after the property initializers above, so appState, loginFlow and storage are
        // built.
        HttpClientProvider.init(appState, loginFlow, storage)
        // A check was just made, so the update poller that login starts stays off the network.
        AppUpdateHandler.lastCheckedAt = Instant.now()
    }

    companion object {
        /** Stops the update poller a sign-in started, so later tests find it idle. */
        fun release() {
            // The poller is process-wide, and lastCheckedAt is reset so a later rig sets its own.
            AppUpdateHandler.stopCheckingAppVersionUpdatePeriodically()
            AppUpdateHandler.lastCheckedAt = null
        }
    }

    fun paths() = calls.map { it.path }
    /**
     * The body of the latest call to the path; throws NoSuchElementException if the path was never
     * called.
     */
    fun body(path: String) = calls.last { it.path == path }.body
    /**
     * A top-level field of that body as text, or null when absent; throws if the body is not a
     * JSON object.
     */
    fun field(path: String, name: String) = Json.parseToJsonElement(body(path)).jsonObject[name]?.jsonPrimitive?.content
    /**
     * For form-encoded bodies, such as the token exchange TotpViewModelTest reads.
     */
    fun form(path: String) = parseQueryString(body(path))

    /** Waits, in real time, for work the view models run on their own dispatchers. */
    suspend fun until(condition: () -> Boolean) = withContext(Dispatchers.Default) {
        // Checks every 10 ms and fails with a timeout after 10 seconds.
        withTimeout(10_000) { while (!condition()) delay(10) }
    }

    /**
     * Only byte-array bodies are read; other content yields an empty string.
     */
    private fun HttpRequestData.text() = (body as? OutgoingContent.ByteArrayContent)?.bytes()?.decodeToString() ?: ""

    /** Stores the session as it is: the encryption is the platform's, not the program's. */
    private object PlainStorage : SecureStorageHelper {
        override fun encrypt(data: ByteArray) = data
        override fun decrypt(encryptedData: ByteArray) = encryptedData
    }

    private object NoBrowser : UrlLauncher {
        /**
         * Throws, so a test that reaches a browser fails at that point.
         */
        override suspend fun openUrl(url: String) = error("no browser here: $url")
    }

    /** The websocket is not part of sign-in; logout only stops it. */
    private object NoStomp : StompConnectionService {
        /**
         * Connecting and sending throw, isConnected is false and stopping does nothing, so logout
         * can still stop it.
         */
        override suspend fun initConnection(onEvent: (AppointmentEvent) -> Unit) = error("no websocket here")
        override fun isConnected() = false
        override suspend fun stopConnection(isIntentional: Boolean) {}
        override suspend fun send(destination: String, data: Any) = error("no websocket here")
    }
}
