package io.medrecord.desktop.util.audio

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

/** Tells whether a mixer is the system's default audio input device. */
interface AudioInputDeviceStrategy {
    fun isDefaultAudioInputDevice(mixer: Mixer.Info): Boolean
}

/**
 * Java Sound's default capture device is the first mixer that offers a capture line, which is the
 * one a plain AudioSystem.getTargetDataLine opens.
 */
fun provideAudioInputDeviceStrategy(): AudioInputDeviceStrategy = object : AudioInputDeviceStrategy {
    // Mixers are listed again on every call. When no mixer can capture, firstOrNull gives null and
    // the result is false.
    override fun isDefaultAudioInputDevice(mixer: Mixer.Info): Boolean =
        AudioSystem.getMixerInfo().firstOrNull {
            // A mixer qualifies only if it lists at least one TargetDataLine, meaning it can
            // capture.
            AudioSystem.getMixer(it).getTargetLineInfo(Line.Info(TargetDataLine::class.java)).isNotEmpty()
        } == mixer
}
