package io.medrecord.desktop.forlater

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun AppAnimation() = application {
    SplashScreen()
    // Hidden placeholder window
    Window(
        onCloseRequest = {  },
        visible = false
    ) {

    }
    // Closing this window calls exitApplication and ends the whole application.
    Window(
        onCloseRequest = ::exitApplication,
        title = "records.example",
    ) {
        App(isTopLevel = true, true)
    }
}
