/*
 * Builds the app's Material3 theme from AppState. It reads the audio-capture flag, builds a light
 * color scheme whose primary and onSurface colors turn gray when capture is off, and sets up a
 * typography that uses one bundled font. It then wraps the given content in MaterialTheme with
 * both. The scheme is computed inside the composable, so it reflects the flag's value each time
 * AppTheme runs.
 */
package io.medrecord.desktop.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.sp

import io.medrecord.desktop.state.AppState

/**
 * Content composed inside this function gets these colors and text styles through MaterialTheme,
 * so screens must sit within it to pick them up.
 */
@Composable
fun AppTheme(appState: AppState, content: @Composable () -> Unit) {
    // This flag drives two roles below. When it is false, primary is Color.Gray instead of
    // 0xFF2E3690, and onSurface is Color.Gray instead of Black.
    val audioCaptureEnabled = appState.audioCaptureState.isAudioCaptureEnabled
    // Roles not listed keep the lightColorScheme defaults. outlineVariant always uses 0xFF2E3690,
    // the same value primary has when capture is enabled.
    val lightColorScheme: ColorScheme = lightColorScheme(
        primary = if (audioCaptureEnabled) Color(0xFF2E3690) else Color.Gray, // Gray while audio capture is disabled
        onPrimary = Color.White,
        primaryContainer = Color(0xFFFAFAFA),
        onPrimaryContainer = Color(0xFFA3AEFF),
        inversePrimary = Color(0xFF4B626A),
        secondary = Color(0xFF707070),
        onSecondary = Color.LightGray,
        secondaryContainer = Color(0xFFFBF8FF),
        tertiary = Color.White,
        onTertiary = Color(0xFFC8E6C9),
        tertiaryContainer = Color(0xFFE3F2FD),
        onTertiaryContainer = Color(0xFF64B5F6),
        background = Color(0xFFF1EFFD),
        onBackground = Color.Black,
        surface = Color(0xFFE4E9EB),
        onSurface = if (audioCaptureEnabled) Color.Black else Color.Gray, // Gray while audio capture is disabled
        surfaceVariant = Color(0xFFF5F7F8),
        onSurfaceVariant = Color(0xFF97A2A7),
        surfaceTint = Color(0xFFB1EBFF),
        error = Color.Red,
        errorContainer = Color(0xFFBA1A1A),
        outline = Color(0xFF70787C),
        outlineVariant = Color(0xFF2E3690),
        scrim = Color(0xFFAAB4FF),
    )


    // The family holds a single Font entry loaded from a resource path. Every overridden style,
    // whether Bold, Medium, Light or Normal, is drawn from this one file.
    val mozillaTextFont = FontFamily(
        Font("font/MozillaText-Regular.ttf")
    )

    // Only displayMedium and displaySmall are overridden; every other text style keeps the
    // Material3 defaults.
    // displayLarge, headlineMedium and headlineSmall are overridden as well.
    val typography = Typography(
        displayLarge = TextStyle(
            fontFamily = mozillaTextFont,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold
        ),
        displayMedium = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Medium,fontFamily=mozillaTextFont), // Medium (500)

        displaySmall = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Light,fontFamily=mozillaTextFont), // Light (300)
        headlineMedium = TextStyle(
            fontFamily = mozillaTextFont,
            fontSize = 18.sp,
            fontWeight = FontWeight.Normal
        ),
        headlineSmall = TextStyle(
            fontFamily = mozillaTextFont,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal
        )
    )

    // The scheme and typography built above are applied here to everything in content.
    MaterialTheme(
        colorScheme = lightColorScheme,
        typography = typography,
        content = content
    )
}
