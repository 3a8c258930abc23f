/*
 * Sets up the desktop window that hosts the app. It first creates a wake lock manager and runs
 * ApplicationInitializer, which initializes the wake lock and then the dependencies. It then opens
 * a 1200 by 700 dp window that renders App() inside MaterialTheme. Closing the window ends the
 * whole application.
 */
package io.medrecord.desktop

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import io.medrecord.desktop.handler.ApplicationInitializer
import io.medrecord.desktop.handler.WindowsWakeLockManager
import io.medrecord.desktop.util.loadAppIcon

/**
 * Main application window composable.
 */
@Composable
internal fun AppWindow(applicationScope: ApplicationScope) {
    val wakeLockMgr = WindowsWakeLockManager()
    // initializeWakeLock is called before initializeDependencies, and both run before the Window
    // below is composed.
    ApplicationInitializer(wakeLockMgr).apply {
        initializeWakeLock()
        initializeDependencies()
    }

    // Remember the close request handler to prevent recreation
    val windowCloseRequestHandler = remember(applicationScope) {
        // This method reference passes exitApplication itself as the handler, so a close request
        // exits the application.
        applicationScope::exitApplication
    }

    val appIcon = loadAppIcon()

    val appWindowState = WindowState(
        size = DpSize(1200.dp, 700.dp)
    )

    Window(
        onCloseRequest = windowCloseRequestHandler,
        state = appWindowState,
        title = "VoiceCare Desktop App",
        icon = appIcon
    ) {
        MaterialTheme {
            App()
        }
    }
}
