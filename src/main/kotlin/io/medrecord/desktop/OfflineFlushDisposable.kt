package io.medrecord.desktop

import androidx.compose.runtime.DisposableEffectResult
import io.medrecord.desktop.helper.OfflineAudioFlushHandler

/**
 * [DisposableEffectResult] that stops the offline audio flush handler
 * when the effect leaves the composition.
 */
class OfflineFlushDisposable(
    private val offlineFlushHandler: OfflineAudioFlushHandler
) : DisposableEffectResult {
    /**
     * Runs when the owning effect leaves the composition, so the flush handler stops with the
     * screen that started it.
     */
    override fun dispose() {
        offlineFlushHandler.stop()
    }
}
