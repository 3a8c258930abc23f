/*
 * Lazily builds one DesktopAudioCaptureHandler on the first create or getInstance call and returns
 * that same object on every later call.
 */
package io.medrecord.desktop.service

import io.medrecord.desktop.state.AppState

object AudioCaptureHandlerFactory {
    private var instance: AudioCaptureHandler? = null

    /**
     * Creates or returns the existing instance of AudioCaptureHandler.
     */
    fun create(appState: AppState): AudioCaptureHandler {
        // Once set, later calls ignore their appState argument.
        if (instance == null) {
            instance = DesktopAudioCaptureHandler(appState)
        }
        return instance!!
    }
   fun getInstance(appState: AppState): AudioCaptureHandler {
        // Shares the instance field with create, so either method may build the handler first.
        if (instance == null) {
            instance = DesktopAudioCaptureHandler(appState)
        }
        return instance!!
    }
}
