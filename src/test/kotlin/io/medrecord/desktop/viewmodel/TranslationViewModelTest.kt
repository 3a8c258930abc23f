/*
 * Checks that TranslationViewModel fetches a language's translations through a mock client built
 * by talksClient on the test scheduler and loads them into TranslationManager, and that Labels
 * switches bundles with the chosen language. Labels and TranslationManager are process-wide, so
 * backToEnglish restores English labels and empties the translations after each test. Label
 * changes are awaited in real time on Dispatchers.Default, outside the test scheduler.
 */
package io.medrecord.desktop.viewmodel

import io.ktor.http.HttpStatusCode
import io.medrecord.desktop.DesktopFixture
import io.medrecord.desktop.awaitTrue
import io.medrecord.desktop.api.TranslationApiService
import io.medrecord.desktop.handler.TranslationManager
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.repository.TranslationRepository
import io.medrecord.desktop.usecase.TranslationUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.*
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.Locale
import kotlin.test.*

class TranslationViewModelTest {
    // The URL of every request the mock client received, in order.
    private val requested = mutableListOf<String>()

    // The client and view model share one dispatcher on the test scheduler, so advanceUntilIdle
    // completes the fetch.
    private fun TestScope.viewModel(status: HttpStatusCode = HttpStatusCode.OK): TranslationViewModel {
        val dispatcher = StandardTestDispatcher(testScheduler)
        val client = talksClient(dispatcher) { request ->
            requested += request.url.toString()
            // Every request gets the same one-section answer with the given status.
            talksJson("""{"health_talk":{"Complaint":"Klacht"}}""", status)
        }
        return TranslationViewModel(talksAppState(), TranslationUseCase(TranslationRepository(TranslationApiService(client))), dispatcher)
    }

    /** Labels reloads its bundle on the Main (Swing) dispatcher, so wait there in real time. */
    private suspend fun awaitLabel(key: String, text: String) = withContext(Dispatchers.Default) {
        // Waits until the bundle flow yields a bundle mapping the key to the text, failing after 5
        // seconds.
        withTimeout(5_000) { Labels.bundleFlow.first { it.getString(key) == text } }
    }

    @AfterTest
    fun backToEnglish() = runTest {
        Labels.setLanguage(Labels.supportedLanguages.first())
        awaitLabel("today", "Today")
        // An empty map clears whatever translations a test loaded.
        TranslationManager.loadTranslations(emptyMap())
    }

    @Test
    fun switchingLanguageChangesTheLabelsAndLoadsTheServersTranslations() = runTest {
        val vm = viewModel()
        val dutch = Labels.supportedLanguages.first { it.code == "nl" }

        // What the navigation bar's language selector does on a pick.
        Labels.setLanguage(dutch)
        vm.fetchTranslations(dutch.code)
        advanceUntilIdle()

        assertEquals(listOf("https://backend.clinic-portal.example/public/translation/lang/nl"), requested)
        awaitLabel("today", "Vandaag")
        assertEquals("Gesprekken", Labels.static("talks"))
        // Lookup ignores the key's case: COMPLAINT finds the Complaint entry; a missing key, or a
        // key in a missing section, comes back as the key itself.
        assertEquals("Klacht", TranslationManager.get("health_talk", "COMPLAINT"))
        assertEquals("history", TranslationManager.get("health_talk", "history"))
        assertEquals("Complaint", TranslationManager.get("other_section", "Complaint"))
    }

    @Test
    fun englishStaysEnglishOnADutchMachine() = runTest {
        val defaultLocale = Locale.getDefault()
        // A Dutch machine locale shows that picking English still loads the English bundle; the
        // finally block restores the locale.
        Locale.setDefault(Locale.forLanguageTag("nl-NL"))
        try {
            Labels.setLanguage(Labels.supportedLanguages.first { it.code == "nl" })
            awaitLabel("today", "Vandaag")
            Labels.setLanguage(Labels.supportedLanguages.first { it.code == "en" })
            awaitLabel("today", "Today")
        } finally {
            Locale.setDefault(defaultLocale)
        }
    }

    @Test
    fun failedFetchKeepsTheLoadedTranslationsAndShowsTheError() = runTest {
        DesktopFixture().use { logs ->
            TranslationManager.loadTranslations(mapOf("health_talk" to hashMapOf("complaint" to "Complaint")))
            // The 500 answer makes the fetch throw, since the client treats non-2xx answers as
            // failures.
            val vm = viewModel(HttpStatusCode.InternalServerError)
            vm.fetchTranslations("nl")
            advanceUntilIdle()

            assertEquals("Complaint", TranslationManager.get("health_talk", "complaint"))
            assertEquals(Labels.static("error.fetch.translation"), vm.appState.globalError)
            // The failure is also expected to produce exactly one body in the fixture's
            // lokiBodies.
            awaitTrue { logs.lokiBodies.size == 1 }
        }
    }
}
