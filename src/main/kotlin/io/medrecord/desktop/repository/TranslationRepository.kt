/*
 * Fetches translations for one language from TranslationApiService, as a map of string maps.
 */
package io.medrecord.desktop.repository

import io.medrecord.desktop.api.TranslationApiService

class TranslationRepository(
    val apiService: TranslationApiService
) {
    suspend fun fetchTranslations(language: String): Map<String, HashMap<String, String>> =
        apiService.fetchTranslations(language)
}
