package io.medrecord.desktop.ui.components.navbar

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Relative bar heights, highest in the middle, so the row reads as a level meter.
private val BAR_WEIGHTS = listOf(0.4f, 0.7f, 1f, 0.7f, 0.4f)

/**
 * Level bars that follow the microphone volume (0 to 1) while recording; when not recording the
 * bars rest at their minimum height and are greyed out.
 */
@Composable
fun VoiceDetectionAnimation(isRecording: Boolean, currentVolumeLevelState: State<Float>) {
    // Clamping keeps every bar between 4 and 32 dp even when a reading falls outside 0 to 1.
    // Forcing 0 when not recording lets the bars settle to rest.
    val level = if (isRecording) currentVolumeLevelState.value.coerceIn(0f, 1f) else 0f
    // A new target during a running tween restarts the 100 ms animation from the current value,
    // which smooths sudden jumps in volume.
    val animatedLevel by animateFloatAsState(
        targetValue = level,
        animationSpec = tween(durationMillis = 100),
        label = "voice_level"
    )
    val barColor = if (isRecording) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
    }

    // The Row is 32 dp tall, the full bar height. Centring makes the bars grow both up and down.
    // The width is 5 × 4 dp + 4 × 3 dp = 32 dp.
    Row(
        modifier = Modifier.height(32.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // For example, level 0.5 on the 0.7 bar gives 4 + 28 × 0.35 = 13.8 dp.
        BAR_WEIGHTS.forEach { weight ->
            // Minimum 4 dp so the bars stay visible in silence; full level reaches 32 dp.
            val barHeight = 4.dp + 28.dp * (animatedLevel * weight)
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(barHeight)
                    .background(barColor, RoundedCornerShape(2.dp))
            )
        }
    }
}
