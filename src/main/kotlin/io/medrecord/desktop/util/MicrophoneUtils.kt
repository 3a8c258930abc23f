package io.medrecord.desktop.util

import io.medrecord.desktop.util.audio.provideAudioInputDeviceStrategy

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

object MicrophoneUtils {
    /**
     * Finds the default capture device by its mixer name only; returns null when no mixer carries
     * that name and also offers a capture line.
     */
    fun getSystemDefaultMic(): Mixer.Info? {
        // Get all available mixers
        val mixers = AudioSystem.getMixerInfo()

        // Find the primary sound capture device
        for (mixerInfo in mixers) {
            // Look for primary sound capture driver
            if (mixerInfo.name.contains("Primary Sound Capture Driver", ignoreCase = true)) {
                val mixer: Mixer = AudioSystem.getMixer(mixerInfo)

                // Verify it has target data line for capture
                val targetLineInfo = mixer.getTargetLineInfo(Line.Info(TargetDataLine::class.java))
                // A mixer with the matching name but no TargetDataLine cannot record, so it is
                // skipped.
                if (targetLineInfo.isNotEmpty()) {
                    return mixerInfo
                }
            }
        }

        return null
    }

    /**
     * Lists every mixer that offers at least one TargetDataLine, in the order the audio system
     * reports them; empty when none do.
     */
    fun getAvailableMicrophones(): List<Mixer.Info> {
        val mixersInfo = mutableListOf<Mixer.Info>()

        // Get all available mixers
        val mixerInfos = AudioSystem.getMixerInfo()

        // Iterate through the mixers to find microphones
        for (mixerInfo in mixerInfos) {
            val mixer: Mixer = AudioSystem.getMixer(mixerInfo)

            // Check if it supports TargetDataLine (for recording audio)
            val lineInfos = mixer.getTargetLineInfo(Line.Info(TargetDataLine::class.java))

            if (lineInfos.isNotEmpty()) {
                mixersInfo.add(mixerInfo)
            }
        }

        return mixersInfo
    }

    /**
     * Defers to the platform-specific strategy rather than the name match in getSystemDefaultMic,
     * so the two may disagree.
     */
    fun isDefaultMicrophone(mixer: Mixer.Info): Boolean {
        val strategy = provideAudioInputDeviceStrategy()
        return strategy.isDefaultAudioInputDevice(mixer)
    }
}
