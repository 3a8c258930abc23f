/*
 * Holds the desktop client's observable UI state in Compose snapshot state, so any composable that
 * reads a property recomposes when it changes. Login moves to the home screen, starts the network
 * monitor and launches the periodic update check in the class's own coroutine scope. The checker
 * reports back through the show and set methods, which fill the error, info and update fields.
 * Logout returns to the login screen, stops the connection work and cancels that scope's jobs.
 * Audio capture settings live in one immutable value that each setter replaces.
 */
package io.medrecord.desktop.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.medrecord.desktop.handler.AppUpdateHandler
import io.medrecord.desktop.handler.StompConnectionManager
import io.medrecord.desktop.handler.handleException
import io.medrecord.desktop.helper.LogHelper
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.Screen
import io.medrecord.desktop.model.dto.PersonPayload
import io.medrecord.desktop.model.dto.VersionInfoResponsePayload
import io.medrecord.desktop.util.UrlLauncher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * The URL launcher opens links, and the STOMP manager owns the socket and the network monitor that
 * login and logout start and stop.
 */
class AppState(
    private val urlLauncher: UrlLauncher,
    private val stompConnectionManager: StompConnectionManager,
) {
    var currentScreen by mutableStateOf<Screen>(Screen.Login)
        internal set

    /**
     * Each audio setter below assigns a new copy, not a changed field, because snapshot state only
     * reports the change when the value itself is reassigned.
     */
    var audioCaptureState by mutableStateOf(AudioCaptureState())
        private set

    var microphoneName: String
        get() = audioCaptureState.microphoneName
        /**
         * The JVM name keeps this property setter from clashing with the explicit
         * setMicrophoneName(String) function, which would otherwise compile to the same signature.
         */
        @JvmName("assignMicrophoneName") set(value) = setMicrophoneName(value)

    var includeSystemAudio: Boolean
        get() = audioCaptureState.isSystemAudioIncluded
        /**
         * Renamed for the same reason as the microphone setter, to avoid clashing with
         * setIncludeSystemAudio(Boolean).
         */
        @JvmName("assignIncludeSystemAudio") set(value) = setIncludeSystemAudio(value)

    /**
     * A counter rather than a flag, so overlapping operations can nest. For example, two
     * showLoading calls followed by one hideLoading leave it at 1, and the loading indicator stays
     * visible.
     */
    private var loadingCounter by mutableStateOf(0)
    val isGlobalLoading: Boolean get() = loadingCounter > 0

    var currentVolumeLevel: Float by mutableStateOf(0.0f)
        private set

    var isOnline: Boolean by mutableStateOf(true)
        private set

    private var _globalError: String? by mutableStateOf(null)
    val globalError: String? get() = _globalError

    private var _globalDismissableInfo: String? by mutableStateOf(null)
    val globalDismissableInfo: String? get() = _globalDismissableInfo

    private var _updateAvailableInfo: VersionInfoResponsePayload? by mutableStateOf(null)
    val updateAvailableInfo: VersionInfoResponsePayload? get() = _updateAvailableInfo

    private var _versionUpdateInfo: VersionInfoResponsePayload? by mutableStateOf(null)
    val versionUpdateInfo: VersionInfoResponsePayload? get() = _versionUpdateInfo

    private var _isRestartRequired: Boolean by mutableStateOf(false)
    val isRestartRequired: Boolean get() = _isRestartRequired

    private var _restartReminderDismissed: Boolean by mutableStateOf(false)
    val restartReminderDismissed: Boolean get() = _restartReminderDismissed

    /**
     * With a SupervisorJob, one failing child such as the update check does not cancel its
     * siblings or the scope itself.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var user: PersonPayload? by mutableStateOf(null)

    /**
     * The info label is shown only if openUrl returns without throwing.
     */
    suspend fun openUrlSafe(url: String, infoLabelKey: String? = null) {
        try {
            urlLauncher.openUrl(url)
            infoLabelKey?.let { key -> showDismissableInfo(Labels.static(key)) }
        } catch (unexpectedException: UnsupportedOperationException) {
            // Falls back to a localized label when the exception carries no message.
            val errorMessage = unexpectedException.message ?: Labels.static("error.unsupported.url")
            handleException(unexpectedException, errorMessageLabel = errorMessage)
        } catch (e: Exception) {
            // This one-argument call resolves to the imported top-level handleException, because
            // the private member requires a message label.
            handleException(e)
        }
    }

    /**
     * The message is already localized, so it is shown as it is and logged.
     */
    private fun handleException(e: Throwable, errorMessageLabel: String) {
        showError(errorMessageLabel)
        LogHelper.logAsync("$errorMessageLabel: $e")
    }

    /**
     * The update checker reports through these callbacks and runs in coroutineScope, so logout
     * stops it.
     * The network monitor reconnects the STOMP socket when the server is reachable again.
     */
    fun onLoginSuccess() {
        currentScreen = Screen.Home
        stompConnectionManager.startNetworkMonitor("https://consultation-service.example")
        AppUpdateHandler.startCheckingAppVersionUpdatePeriodically(
            coroutineScope,
            this::showUpdateAvailableInfo,
            this::markRestartRequired,
            this::setVersionUpdateInfo,
            this::showError,
            this::showDismissableInfo
        )
    }

    /**
     * The screen and user are reset before the scope is cancelled, so the UI leaves the session
     * even if cancellation triggers further callbacks.
     * Only the scope's jobs are cancelled; the scope itself stays usable, so the next login can
     * start the update check again.
     */
    suspend fun logout() {
        currentScreen = Screen.Login
        user = null
        // Stopping the monitor before disconnecting keeps it from reconnecting the socket that the
        // next line closes.
        stompConnectionManager.stopNetworkMonitor()
        stompConnectionManager.disconnect()
        coroutineScope.coroutineContext.cancelChildren()
    }

    fun setIncludeSystemAudio(isIncluded: Boolean) {
        audioCaptureState = audioCaptureState.copy(isSystemAudioIncluded = isIncluded)
    }

    fun setMicrophoneName(microphoneName: String) {
        audioCaptureState = audioCaptureState.copy(microphoneName = microphoneName)
    }

    fun setAudioCaptureEnabled(isEnabled: Boolean) {
        audioCaptureState = audioCaptureState.copy(isAudioCaptureEnabled = isEnabled)
    }

    fun updateIsRecording(isRecording: Boolean) {
        audioCaptureState = audioCaptureState.copy(isRecording = isRecording)
    }

    fun updateCurrentVolumeLevel(newLevel: Float) {
        this.currentVolumeLevel = newLevel
    }

    fun updateConnectionStatus(isOnline: Boolean) {
        this.isOnline = isOnline
    }

    fun showLoading() {
        loadingCounter++
    }

    fun hideLoading() {
        // Clamped so that an extra hideLoading call cannot drive the counter negative. A later
        // showLoading would otherwise fail to show the indicator.
        loadingCounter = (loadingCounter - 1).coerceAtLeast(0)
    }

    fun showError(message: String) {
        _globalError = message
    }

    fun clearError() {
        _globalError = null
    }

    fun showDismissableInfo(message: String) {
        _globalDismissableInfo = message
    }

    /**
     * Setting this to a non-null value is what makes the update notice visible;
     * clearUpdateAvailableInfo hides it again.
     */
    fun showUpdateAvailableInfo(versionInfoResponsePayload: VersionInfoResponsePayload) {
        _updateAvailableInfo = versionInfoResponsePayload
    }

    fun clearDismissableInfo() {
        _globalDismissableInfo = null
    }

    fun clearUpdateAvailableInfo() {
        _updateAvailableInfo = null
    }

    fun setIsRestartRequired(isRestartRequired: Boolean) {
        _isRestartRequired = isRestartRequired
    }

    fun setRestartReminderDismissed(dismissed: Boolean) {
        _restartReminderDismissed = dismissed
    }

    /**
     * Nothing in logout resets this or the other update fields, so they survive a new login.
     */
    fun setVersionUpdateInfo(versionInfoResponsePayload: VersionInfoResponsePayload) {
        _versionUpdateInfo = versionInfoResponsePayload
    }
}
