package io.medrecord.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.medrecord.desktop.api.StompConnectionService
import io.medrecord.desktop.handler.AppUpdateHandler
import io.medrecord.desktop.handler.StompConnectionManager
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.model.event.AppointmentEvent
import io.medrecord.desktop.service.AppVersionService
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.util.UrlLauncher
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.http.HttpClient as JdkClient
import java.net.http.HttpHeaders
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.Optional
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Flow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

const val METADATA_URL = "https://downloads.example/desktop-app/latest-version.json"
val MSI_BYTES = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 1, 2, 3)

/**
 * Points the program's global update and log plumbing at test doubles: user.home at a temp folder,
 * AppVersionService's client at a MockEngine (metadata in [latest], any *.msi gives [MSI_BYTES]),
 * Loki sends recorded in [lokiBodies] and answered [lokiStatus]. close() puts everything back.
 */
class DesktopFixture : AutoCloseable {
    val home: File = Files.createTempDirectory("healthtalk-home").toFile()
    val requested = CopyOnWriteArrayList<String>()
    val lokiBodies = CopyOnWriteArrayList<String>()
    @Volatile var latest = """{"version":"1.0.19","downloadUrl":"https://downloads.example/HealthTalk-1.0.19.msi"}"""
    @Volatile var lokiStatus = 204
    @Volatile var downloadStatus = HttpStatusCode.OK

    private val oldHome = System.getProperty("user.home")
    private val oldClient = AppVersionService.client
    private val oldSend = LogHelper.send

    init {
        System.setProperty("user.home", home.path)
        AppVersionService.client = HttpClient(MockEngine { request ->
            requested += request.url.toString()
            if (request.url.encodedPath.endsWith(".msi")) respond(MSI_BYTES, downloadStatus)
            else respond(latest, HttpStatusCode.OK)
        }) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
        LogHelper.send = { request ->
            lokiBodies += request.bodyText()
            jdkResponse(request, lokiStatus)
        }
        AppUpdateHandler.lastCheckedAt = null
    }

    fun metadataCalls() = requested.count { it == METADATA_URL }

    /** An AppState wired as in the program, with a STOMP service that never connects. */
    fun appState(urlLauncher: UrlLauncher = object : UrlLauncher {
        override suspend fun openUrl(url: String) = Unit
    }) =
        AppState(urlLauncher, StompConnectionManager(object : StompConnectionService {
            override suspend fun initConnection(onEvent: (AppointmentEvent) -> Unit) = Unit
            override fun isConnected() = false
            override suspend fun stopConnection(isIntentional: Boolean) = Unit
            override suspend fun send(destination: String, data: Any) = Unit
        }))

    override fun close() {
        AppUpdateHandler.stopCheckingAppVersionUpdatePeriodically()
        AppUpdateHandler.lastCheckedAt = null
        AppVersionService.client = oldClient
        LogHelper.send = oldSend
        System.setProperty("user.home", oldHome)
        home.deleteRecursively()
    }
}

/** Waits in real time for work the program runs on its own threads. */
suspend fun awaitTrue(condition: () -> Boolean) = withContext(Dispatchers.Default) {
    withTimeout(5_000) { while (!condition()) delay(10) }
}

fun HttpRequest.bodyText(): String {
    val out = ByteArrayOutputStream()
    bodyPublisher().get().subscribe(object : Flow.Subscriber<ByteBuffer> {
        override fun onSubscribe(subscription: Flow.Subscription) = subscription.request(Long.MAX_VALUE)
        override fun onNext(item: ByteBuffer) {
            out.write(ByteArray(item.remaining()).also { item.get(it) })
        }
        override fun onError(throwable: Throwable) = Unit
        override fun onComplete() = Unit
    })
    return out.toString(Charsets.UTF_8)
}

fun jdkResponse(request: HttpRequest, status: Int) = object : HttpResponse<String> {
    override fun statusCode() = status
    override fun request() = request
    override fun previousResponse() = Optional.empty<HttpResponse<String>>()
    override fun headers(): HttpHeaders = HttpHeaders.of(emptyMap()) { _, _ -> true }
    override fun body() = ""
    override fun sslSession() = Optional.empty<javax.net.ssl.SSLSession>()
    override fun uri() = request.uri()
    override fun version() = JdkClient.Version.HTTP_1_1
}
