/*
 * Hands a language code to the translation repository and returns its nested string maps
 * unchanged.
 */
package io.medrecord.desktop.usecase

import io.medrecord.desktop.repository.TranslationRepository

class TranslationUseCase(
    val translationRepository: TranslationRepository,
) {
    suspend fun fetchTranslations(language: String): Map<String, HashMap<String, String>> =
        translationRepository.fetchTranslations(language)
}
