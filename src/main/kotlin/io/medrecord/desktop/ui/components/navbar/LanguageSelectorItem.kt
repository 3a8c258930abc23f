/*
 * Renders a language choice for the navbar as one Text element, with its colour and type taken
 * from the current Material theme.
 */
package io.medrecord.desktop.ui.components.navbar

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.model.Language

@Composable
fun LanguageSelectorItem(language: Language) {
    Text(
        text = language.displayName.uppercase(),
        style = MaterialTheme.typography.displaySmall,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        color = MaterialTheme.colorScheme.onBackground
    )
}
