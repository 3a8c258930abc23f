package io.medrecord.desktop.ui.layout

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import beltara.composeapp.generated.resources.Res
import beltara.composeapp.generated.resources.profile_menu_icon
import beltara.composeapp.generated.resources.talks_menu_icon
import beltara.composeapp.generated.resources.template_menu_icon

import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.Language
import io.medrecord.desktop.model.VerticalTab
import io.medrecord.desktop.ui.components.navbar.LanguageSelector
import io.medrecord.desktop.ui.components.verticalTab.VerticalTabContainer
import io.medrecord.desktop.ui.screens.home.talk.TalkScreen
import io.medrecord.desktop.viewmodel.AppointmentViewModel
import io.medrecord.desktop.viewmodel.ConversationMappingViewModel
import io.medrecord.desktop.viewmodel.TranslationViewModel
import io.medrecord.desktop.viewmodel.UserViewModel

/**
 * Any index outside 0..2 renders nothing, since the when has no else branch.
 */
@Composable
fun AppScreenSwitcher(
    isOnline: Boolean,
    isRecording: Boolean,
    appointmentViewModel: AppointmentViewModel,
    userViewModel: UserViewModel,
    conversationMappingViewModel: ConversationMappingViewModel,
    translationViewModel: TranslationViewModel,
    currentVolumeLevelState: State<Float>,
    maybeStartWebSocket: () -> Unit,
    handleDynamicTranslation: (String) -> Unit
) {
    val selectedLanguage = Labels.selectedLanguage
    val languages = Labels.supportedLanguages

    // Runs on every recomposition of this function, not once per language change, so the callback
    // sees the current language code each time and must tolerate repeated calls with the same
    // code.
    handleDynamicTranslation(selectedLanguage.value.code)

    val tabs = listOf(
        VerticalTab(label("talks"), Res.drawable.talks_menu_icon),
        VerticalTab(label("template"), Res.drawable.template_menu_icon),
        VerticalTab(label("profile"), Res.drawable.profile_menu_icon)
    )

    VerticalTabContainer(
        tabs = tabs,
        topContent = {
            val onLanguageSelected = remember(translationViewModel) {
                { language: Language ->
                    Labels.setLanguage(language)
                    // Labels is updated before translations are fetched, so the selector shows the
                    // new language even while the fetch is pending.
                    translationViewModel.fetchTranslations(language.code)
                }
            }
            LanguageSelector(
                selectedLanguage = selectedLanguage,
                languages = languages,
                onLanguageSelected = onLanguageSelected
            )
        }
    ) { selectedTab ->
        when (selectedTab) {
            // Tab indices follow the order of the tabs list: 0 talks, 1 template, 2 profile.
            // Reordering the list without updating these branches shows the wrong screen.
            0 -> TalkScreen(
                isOnline = isOnline,
                isRecording = isRecording,
                conversationMappingViewModel = conversationMappingViewModel,
                appointmentViewModel = appointmentViewModel,
                userViewModel = userViewModel,
                maybeStartWebSocket = maybeStartWebSocket,
                currentVolumeLevel = currentVolumeLevelState
            )

            1 -> Text("Template Screen Content", color = Color.White)
            2 -> Text("Profile Screen Content", color = Color.White)
        }
    }
}
