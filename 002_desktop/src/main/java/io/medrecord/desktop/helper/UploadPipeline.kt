package io.medrecord.desktop.helper

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow

internal suspend fun runUploadPipeline(
    uploadChannel: Channel<ByteArray>,
    liveBuffer: ByteArrayOutputStream,
    appendToUploadBuffer: suspend (ByteArray) -> Unit
) {
    // Each chunk goes into the live buffer before the upload buffer, so the live copy never lags
    // behind the upload copy.
    uploadChannel.consumeAsFlow().collect { chunk ->
        synchronized(liveBuffer) {
            liveBuffer.write(chunk)
        }
        appendToUploadBuffer(chunk)
    }
}
