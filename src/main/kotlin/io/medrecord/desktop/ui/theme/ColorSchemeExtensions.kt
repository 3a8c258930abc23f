/*
 * Gives app-specific names to existing ColorScheme roles, and each getter returns one Material
 * role unchanged. The values therefore follow whatever scheme AppTheme installs.
 */
package io.medrecord.desktop.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

val ColorScheme.navbarBackground: Color
    get() = this.surface

/**
 * Completed appointments pair a surfaceVariant background with onSurfaceVariant text.
 */
val ColorScheme.completedAppointmentBackgroundColor: Color
    get() = this.surfaceVariant

val ColorScheme.onGoingAppointmentBackgroundColor: Color
    get() = this.secondaryContainer

val ColorScheme.upComingAppointmentBackgroundColor: Color
    get() = this.tertiaryContainer

val ColorScheme.completedAppointmentTextColor: Color
    get() = this.onSurfaceVariant
