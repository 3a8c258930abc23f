/*
 * Drains recorded audio chunks from a channel until it closes.
 */
package io.medrecord.desktop.helper

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow

internal suspend fun runUploadPipeline(
    uploadChannel: Channel<ByteArray>,
    liveBuffer: ByteArrayOutputStream,
    appendToUploadBuffer: suspend (ByteArray) -> Unit
) {
    // Every chunk is written to the live buffer and then passed to the upload callback, in that
    // order.
    uploadChannel.consumeAsFlow().collect { chunk ->
        synchronized(liveBuffer) {
            liveBuffer.write(chunk)
        }
        appendToUploadBuffer(chunk)
    }
}

internal class UploadPipeline(
    private val uploadChannel: Channel<ByteArray>,
    private val isFlushingOfflineProvider: () -> Boolean,
    private val liveBuffer: ByteArrayOutputStream,
    private val appendToUploadBuffer: suspend (ByteArray) -> Unit
) {
    suspend fun run(){
        uploadChannel.consumeAsFlow().collect { chunk ->
            if(isFlushingOfflineProvider()){
                synchronized(liveBuffer) {
                    liveBuffer.write(chunk)
                }
            } else {
                appendToUploadBuffer(chunk)
            }
        }
    }
}
