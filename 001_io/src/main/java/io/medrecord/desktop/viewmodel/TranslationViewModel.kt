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
    /**
     * The dispatcher is injectable so callers can substitute their own; SupervisorJob keeps one
     * failed fetch from stopping later ones.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

    fun fetchTranslations(language: String) {
        coroutineScope.launch {
            try {
                val languageMap = translationUseCase.fetchTranslations(language)
                // Translations are replaced only after a successful fetch; on failure the
                // previously loaded map stays in place.
                TranslationManager.loadTranslations(languageMap)
            } catch (ex: Exception) {
                handleException(appState, ex, "error.appointments.fetch")
            }

        }
    }
}
