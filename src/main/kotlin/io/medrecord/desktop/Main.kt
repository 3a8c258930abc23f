/*
 * Starts the Compose desktop application: it sets up the wake lock and dependencies through one
 * initializer, loads the icon, then opens a single 1200 by 600 dp window showing App.
 */
package io.medrecord.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import io.medrecord.desktop.handler.ApplicationInitializer
import io.medrecord.desktop.handler.WindowsWakeLockManager
import io.medrecord.desktop.util.loadAppIcon

private const val WINDOW_TITLE = "HealthTalk Desktop App"

fun main() = application {
    val windowsWakeLockManager = WindowsWakeLockManager()

    // The initializer gets the wake lock manager, and wake-lock setup runs before the other
    // dependencies.
    val appInitializer = ApplicationInitializer(windowsWakeLockManager)
    appInitializer.initializeWakeLock()
    appInitializer.initializeDependencies()

    val appIcon = loadAppIcon()


    val state = WindowState(size = DpSize(width = 1200.dp, height = 600.dp))

    // Closing this window exits the whole application.
    Window(
        onCloseRequest = ::exitApplication,
        state = state,
        title = WINDOW_TITLE,
        icon = appIcon
    ) {
        App()
    }
}
