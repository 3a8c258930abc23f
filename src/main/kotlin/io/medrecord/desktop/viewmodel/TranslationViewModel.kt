/*
 * Fetches translations for a language in the background and loads them into the shared
 * TranslationManager. Failures go to handleException with a label key. The scope uses a
 * SupervisorJob, so one failed fetch does not stop later ones.
 */
package io.medrecord.desktop.viewmodel

import io.medrecord.desktop.handler.TranslationManager
import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.state.AppState
import io.medrecord.desktop.usecase.TranslationUseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TranslationViewModel(
    val appState: AppState,
    val translationUseCase: TranslationUseCase,
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

    fun fetchTranslations(language: String) {
        // Each call starts its own job. When calls overlap, the fetch that finishes last is the
        // last one loaded.
        coroutineScope.launch {
            try {
                val translations = translationUseCase.fetchTranslations(language)
                TranslationManager.loadTranslations(translations)
            } catch (e: Exception) {
                handleException(appState, e, "error.fetch.translation")
            }
        }
    }
}
