package io.medrecord.desktop.handler

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import io.medrecord.desktop.DesktopFixture
import io.medrecord.desktop.api.TranslationApiService
import io.medrecord.desktop.awaitTrue
import io.medrecord.desktop.repository.TranslationRepository
import io.medrecord.desktop.usecase.TranslationUseCase
import io.medrecord.desktop.util.UrlLauncher
import io.medrecord.desktop.viewmodel.TranslationViewModel
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ApiErrorHandlerTest {

    @Test
    fun failedCallShowsItsLabelUntilDismissed() = runTest {
        DesktopFixture().use { f ->
            val appState = f.appState()
            // The engine reads this on every request, so reassigning it changes the next reply
            // without building a new client.
            var answer: MockRequestHandler = { error("unset") }
            // Configured like HttpClientProvider's shared client.
            val client = HttpClient(MockEngine { answer(this, it) }) {
                // With expectSuccess a 403 throws instead of returning, and that throw is what
                // reaches the error handler.
                expectSuccess = true
                install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
                defaultRequest { contentType(ContentType.Application.Json) }
            }
            val viewModel = TranslationViewModel(appState, TranslationUseCase(TranslationRepository(TranslationApiService(client))))

            answer = {
                respond(
                    """{"message":"User anna@clinic.example is not active"}""", HttpStatusCode.Forbidden,
                    headersOf(HttpHeaders.ContentType, "application/json")
                )
            }
            // A known server message is shown as its label, not as the text the server sent.
            viewModel.fetchTranslations("nl")
            awaitTrue { appState.globalError != null }
            assertEquals("This account is not active.", appState.globalError)
            appState.clearError()
            assertNull(appState.globalError)

            // A ServerResponseException without a message body is in TranslationViewModelTest.
            // Any other failure with a message that is not a known one is only logged.
            answer = { throw IOException("Connection refused") }
            viewModel.fetchTranslations("nl")
            // The failure is only logged, so wait for the log push before checking for no error;
            // otherwise the null check could pass before the handler ran.
            awaitTrue { f.lokiBodies.any { "Connection refused" in it } }
            assertNull(appState.globalError)

            appState.handleException(CancellationException("left the screen"))
            // An IOException with no message falls back to the generic label, and the label key,
            // not its text, is what gets logged.
            appState.handleException(IOException())
            assertEquals("Something went wrong. Please try again.", appState.globalError)
            awaitTrue { f.lokiBodies.any { "error.common.api" in it } }
        }
    }

    @Test
    fun openedLinkShowsItsInfoAndAnUnsupportedOneAnError() = runTest {
        DesktopFixture().use { f ->
            var supported = true
            val appState = f.appState(object : UrlLauncher {
                override suspend fun openUrl(url: String) {
                    if (!supported) throw UnsupportedOperationException()
                }
            })
            appState.openUrlSafe("https://portal.example", "totp.go.to.browser.info")
            assertEquals("Two-factor authentication is not set up yet. Set it up in the portal.", appState.globalDismissableInfo)
            appState.clearDismissableInfo()
            assertNull(appState.globalDismissableInfo)

            supported = false
            appState.openUrlSafe("https://portal.example", "totp.go.to.browser.info")
            assertNull(appState.globalDismissableInfo)
            assertEquals("This link cannot be opened.", appState.globalError)
            awaitTrue { f.lokiBodies.any { "This link cannot be opened." in it } }
        }
    }
}
