/*
 * Renders a compact language picker: a globe icon above a text button that shows the current
 * language code in uppercase and opens a dropdown listing the supplied languages. The current
 * language is read from a StateFlow, so the label recomposes whenever the flow emits. Choosing an
 * item only closes the menu and passes the choice to the callback, so updating the flow is left to
 * the caller.
 */
package io.medrecord.desktop.ui.components.navbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.Language

import kotlinx.coroutines.flow.StateFlow

/**
 * The shown code does not require the selected language to appear in the list; the button label
 * reflects the flow regardless.
 */
@Composable
fun LanguageSelector(
    selectedLanguageFlow: StateFlow<Language>,
    languages: List<Language>,
    onLanguageSelected: (Language) -> Unit
) {
    // Menu visibility is local, remembered across recompositions; the button sets it true, and
    // dismissal or a selection sets it back to false.
    var expanded by remember { mutableStateOf(false) }

    // collectAsState starts from the flow's current value, so the first frame already shows the
    // selection.
    val selectedLanguage by selectedLanguageFlow.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Icon(imageVector = Icons.Default.Language, contentDescription = "Language Icon")
            TextButton(onClick = { expanded = true }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(
                        Icons.Filled.ArrowDropDown,
                        label("navbar.language.dropdown.description"),
                        tint = MaterialTheme.colorScheme.onBackground
                    )
                    // For example, a code of "en" is displayed as "EN".
                    Text(
                        text = selectedLanguage.code.uppercase(),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight(400),
                        style = MaterialTheme.typography.displaySmall
                    )
                }
            }

            // The offset moves the menu 25 dp left and 20 dp down from its default position;
            // tapping outside triggers onDismissRequest.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                Modifier.background(MaterialTheme.colorScheme.background),
                DpOffset((-25).dp, 20.dp)
            ) {
                // One item per list entry, in list order; an empty list opens an empty menu, and
                // duplicates appear twice.
                languages.forEach { language ->
                    DropdownMenuItem(
                        text = {
                            LanguageSelectorItem(
                                language = language
                            )
                        },
                        onClick = {
                            expanded = false
                            onLanguageSelected(language)
                        }
                    )
                }
            }
        }
    }
}
