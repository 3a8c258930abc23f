/*
 * Shows a language's display name in upper case, using the theme's onBackground colour at 15 sp
 * and regular (400) weight.
 */
package io.medrecord.desktop.ui.components.navbar

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.model.Language

@Composable
internal fun LanguageNameText(language: Language) {
    Text(
        text = language.displayName.uppercase(),
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 15.sp,
        fontWeight = FontWeight(400)
    )
}
