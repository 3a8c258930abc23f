/*
 * Builds the main tabbed screen: three vertical tabs, a language selector and the body for the
 * selected tab. Picking a language updates Labels and asks TranslationViewModel to fetch
 * translations for that code. While online, every composition also passes the current language
 * code to handleDynamicTranslation. Only tab 0 renders a real screen, TalkScreen, which receives
 * the recording state, volume level and WebSocket callbacks; clicking that tab also resets the
 * talk flow.
 */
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
import io.medrecord.desktop.model.TalkSubScreen
import io.medrecord.desktop.model.VerticalTab
import io.medrecord.desktop.ui.components.navbar.LanguageSelector
import io.medrecord.desktop.ui.components.verticalTab.VerticalTabContainer
import io.medrecord.desktop.ui.screens.home.talk.TalkScreen
import io.medrecord.desktop.viewmodel.AppointmentViewModel
import io.medrecord.desktop.viewmodel.ConversationMappingViewModel
import io.medrecord.desktop.viewmodel.TranslationViewModel
import io.medrecord.desktop.viewmodel.UserViewModel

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
    handleDynamicTranslation: (String) -> Unit,
    stopWebSocket: () -> Unit
) {
    val selectedLanguage = Labels.selectedLanguage
    val languages = Labels.supportedLanguages

    // This call sits in the composable body, so it repeats on each recomposition while isOnline is
    // true, not only when the language changes.
    if(isOnline)
        handleDynamicTranslation(selectedLanguage.value.code)

    // Tab order sets the indexes used by onTabClick and content: talks is 0, template is 1,
    // profile is 2.
    val tabs = listOf(
        VerticalTab(label("talks"), Res.drawable.talks_menu_icon),
        VerticalTab(label("template"), Res.drawable.template_menu_icon),
        VerticalTab(label("profile"), Res.drawable.profile_menu_icon)
    )
    VerticalTabContainer(
        tabs = tabs,
        onTabClick = remember(appointmentViewModel) {
            { index: Int ->
                when (index) {
                    // Clicking Talks returns to the list sub-screen and drops any new talk in
                    // progress; other tabs have no click side effect.
                    0 -> {
                        appointmentViewModel.updateCurrentTalkSubScreen(TalkSubScreen.List)
                        appointmentViewModel.resetNewTalk()
                    }
                    else -> {}
                }
            }
        },
        // Language selector slot shown alongside the tabs
        {
            LanguageSelector(
                selectedLanguageFlow = selectedLanguage,
                languages = languages,
                onLanguageSelected = remember(translationViewModel) {
                    { language: Language ->
                        Labels.setLanguage(language)
                        // Labels is switched before the fetch for the new code starts.
                        translationViewModel.fetchTranslations(language.code)
                    }
                }
            )
        },
        content = { selectedIndex ->
            when (selectedIndex) {
                0 -> TalkScreen(isOnline, isRecording, conversationMappingViewModel, appointmentViewModel, userViewModel, maybeStartWebSocket, currentVolumeLevelState, stopWebSocket)
                // Tabs 1 and 2 show only fixed white text.
                1 -> Text("Template Screen Content", color = Color.White)
                2 -> Text("Profile Screen Content", color = Color.White)
            }
        }
    )
}
