package io.medrecord.desktop.ui.theme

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

@Composable
fun AppTheme(
    appState: AppState,
    content: @Composable () -> Unit,
) {

    // Read on every recomposition; primary and onSurface below turn gray whenever audio capture is
    // not enabled, so the whole theme follows that state.
    val profileCaptureStateEnabled = appState.audioCaptureState.isAudioCaptureEnabled()

    // Only primary and onSurface depend on capture state; every other role is fixed regardless of
    // it.
    val colorScheme = lightColorScheme(
        // Primary colors
        primary = if (profileCaptureStateEnabled) {
            Color(0xFF2E3690)   // Active state
        } else {
            Color.Gray            // Disabled state: gray
        },
        onPrimary = Color.White,     // Text color over primary

        // Backgrounds & Surfaces
        background = Color(0xFFF1EFFD),
        primaryContainer = Color(0xFFFAFAFA),       // Light container
        onPrimaryContainer = Color(0xFFA3AEFF),     // Text on that
        onBackground = Color.Black,                 // Main text color

        // Secondary / tertiary / special tones
        secondary = Color(0xFF707070),
        onSecondary = Color.LightGray,              // Text over secondary
        tertiary = Color.White,
        onTertiary = Color(0xFFC8E6C9),

        // Error states
        error = Color.Red,
        errorContainer = Color(0xFFBA1A1A),

        onSurface = if (profileCaptureStateEnabled) {
            Color.Black
        } else {
            Color.Gray // Update for disabled
        },
        surface = Color(0xFFE4E9EB),
        surfaceVariant = Color(0xFFF5F7F8),

        // Container (for chips, filled buttons, etc)
        secondaryContainer = Color(0xFFFBF8FF),
        tertiaryContainer = Color(0xFFE3F2FD),
        onTertiaryContainer = Color(0xFF64B5F6),
        onSurfaceVariant = Color(0xFF97A2A7),
        surfaceTint = Color(0xFFB1EBFF),            // Tint for selected states

        // Inverse & contrast
        inversePrimary = Color(0xFF4B626A),

        // Outline
        outlineVariant = Color(0xFF2E3690),
        outline = Color(0xFF70787C),
        scrim = Color(0xFFAAB4FF)
    )

    // Loaded from the classpath path given; the font file must ship in the resources at exactly
    // this path or text rendering cannot use this family.
    val mozillaTextFont = FontFamily(
        Font("io/medrecord/desktop/font/MozillaText-Regular.ttf")
    )

    // Styles not listed here keep the Material3 defaults and do not use the Mozilla Text family.
    val appTypography = Typography(
        displayLarge = TextStyle(
            fontFamily = mozillaTextFont,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold
        ),
        displayMedium = TextStyle(
            fontFamily = mozillaTextFont,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium
        ),
        displaySmall = TextStyle(
            fontFamily = mozillaTextFont,
            fontSize = 14.sp,
            fontWeight = FontWeight.Light
        ),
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

    // Every composable under content reads these colors and styles, so changing capture state
    // recolors the whole subtree.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = appTypography,
        content = content
    )
}
