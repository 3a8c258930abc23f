/*
 * Holds translations by section in an observable state flow, with keys lower-cased on load so
 * lookups ignore key case.
 */
package io.medrecord.desktop.handler

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object TranslationManager {

    private val _translations =
        MutableStateFlow<Map<String, Map<String, String>>>(emptyMap())

    val translations: StateFlow<Map<String, Map<String, String>>> =
        _translations

    fun loadTranslations(rawTranslations: Map<String, HashMap<String, String>>) {

        // Only the inner keys are lower-cased; section names must match exactly.
        val normalized = rawTranslations.mapValues { entry ->
            entry.value.mapKeys { innerEntry ->
                innerEntry.key.lowercase()
            }
        }

        _translations.value = normalized
    }

    fun get(section: String, key: String): String {
        // Falls back to the key as given, so a missing entry shows the raw key.
        return _translations.value[section]
            ?.get(key.lowercase())
            ?: key
    }
}
