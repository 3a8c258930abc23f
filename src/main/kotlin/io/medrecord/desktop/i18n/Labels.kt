/*
 * Keeps the selected UI language and turns it into a ResourceBundle of labels for Compose code. A
 * language change flows from _selectedLanguage through currentLocale to _bundle by a coroutine on
 * the Main dispatcher. Composables calling label then recompose with the new bundle. Failed
 * lookups return the key wrapped in "!!" instead of throwing.
 */
package io.medrecord.desktop.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import io.medrecord.desktop.model.Language
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

object Labels {
    // configure supported languages
    val supportedLanguages = listOf(
        Language("en", "English", "US"),
        Language("nl", "Nederlands", "NL")
    )

    private val scope = CoroutineScope(Dispatchers.Main)
    private val _selectedLanguage = MutableStateFlow(supportedLanguages.first())

    val selectedLanguage: StateFlow<Language> = _selectedLanguage

    val currentLocale = _selectedLanguage.map { Locale.forLanguageTag(it.code) }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = Locale.forLanguageTag(supportedLanguages.first().code)
    )

    /**
     * Loaded at once from currentLocale's initial value, so bundleFlow has a bundle before the
     * init collector runs. This needs currentLocale to be declared above it.
     */
    private val _bundle = MutableStateFlow<ResourceBundle>(
        loadBundle(currentLocale.value)
    )

    val bundleFlow : StateFlow<ResourceBundle> = _bundle

    // component lifecycle: resource loader listener (emit new ResourceBundle on new Language)
    init {
        scope.launch {
            // The eagerly started StateFlow replays its current value, so the first collect
            // reloads the startup bundle once more.
            currentLocale.collect {
                _bundle.value = loadBundle(it)
            }
        }
    }

    fun setLanguage(language: Language) {
        // A language not in supportedLanguages is ignored and the selection stays unchanged.
        if (supportedLanguages.contains(language)) {
            _selectedLanguage.value = language
        }
    }

    private fun loadBundle(locale: Locale): ResourceBundle = try {
        // No fallback to the machine's locale: English lives in the base bundle, so on a Dutch
        // system the default lookup for "en" would return the Dutch labels.
        ResourceBundle.getBundle("io.medrecord.desktop.i18n.labels", locale,
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT))
    } catch (e: MissingResourceException) {
        // fallback to english
        ResourceBundle.getBundle("io.medrecord.desktop.i18n.labels", Locale.ENGLISH)
    }

    /**
     * Reads the bundle without subscribing, so callers are not refreshed on a language change. For
     * example, a missing key "title" gives "!!title!!".
     */
    fun static(key: String): String = try {
        bundleFlow.value.getString(key)
    } catch (e: Exception) {
        "!!$key!!"
    }
}

@Composable
fun label(key: String): String {
    // Subscribing here makes the caller recompose whenever a new bundle is emitted.
    val bundle = Labels.bundleFlow.collectAsState()
    return try {
        bundle.value.getString(key)
    } catch (e: Exception) {
        "!!$key!!"
    }
}

@Composable
@JvmName("labelOf")
fun String.label(): String = label(this)
