@file:JvmName("AudioCaptureHelperKt")

package io.medrecord.desktop.helper

const val SAMPLE_RATE = 48000 // Sample rate

/**
 * Must stay 32 while calculateVolume reads samples as floats.
 */
const val BITS_PER_SAMPLE = 32 // Bits per sample (16# --> int, 32# --> float)

const val CHANNELS = 2 // Number of audio channels

/**
 * 3 marks IEEE float samples, so it must change together with BITS_PER_SAMPLE.
 */
const val AUDIO_FORMAT = 3 // Audio Format (1# --> PCM, 3# --> Floating Point PCM)
