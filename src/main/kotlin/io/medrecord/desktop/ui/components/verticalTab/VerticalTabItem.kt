/*
 * Draws one vertical-tab entry as an icon over its label in a full-width clickable column, where
 * selection changes only the icon's pill highlight and the label color.
 */
package io.medrecord.desktop.ui.components.verticalTab

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.model.VerticalTab
import org.jetbrains.compose.resources.painterResource

/**
 * The item keeps no state, so the caller must pass the updated selected value after onClick for
 * the highlight to move.
 */
@Composable
fun VerticalTabItem(
    tab: VerticalTab,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // Because clickable is on the Column, a tap on the icon, the label or the blank width all
        // trigger onClick.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onClick() },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The bottom padding comes before background, so it sits outside the highlight, while
            // the later padding sits inside it; around the 24 dp icon, the pill is 40 dp tall and
            // 40 dp wider than the icon.
            Box(
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .background(
                        if (selected) MaterialTheme.colorScheme.onPrimaryContainer else Color.Transparent,
                        shape = CircleShape,
                    )
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Only height is set, so the width follows the image's aspect ratio.
                Image(
                    painter = painterResource(tab.icon),
                    contentDescription = tab.text,
                    modifier = Modifier.height(24.dp),
                )
            }

            // The explicit fontSize overrides the size from bodyMedium.
            Text(
                text = tab.text,
                color = if (selected) MaterialTheme.colorScheme.primary else Color.Black,
                fontSize = 15.sp,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
