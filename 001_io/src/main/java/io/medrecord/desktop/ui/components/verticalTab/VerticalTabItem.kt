package io.medrecord.desktop.ui.components.verticalTab

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import io.medrecord.desktop.model.VerticalTab
import org.jetbrains.compose.resources.painterResource

@Composable
fun VerticalTabItem(
    tab: VerticalTab,
    selected: Boolean = false,
    onClick: () -> Unit
) {

    // Padding is applied before clickable, so the 8dp margin lies outside the click area and does
    // not respond to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clickable { onClick() }
        , horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Padding before the background leaves a 4dp gap below the pill; padding after it sizes
        // the pill, so the icon sits 20dp from each side and 8dp from top and bottom. Swapping the
        // order would move the spacing outside or inside the highlight.
        Box(
            modifier = Modifier
                .padding(bottom = 4.dp)
                .background(
                    color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else Color.Transparent,
                    shape = CircleShape
                )
                .padding(horizontal = 20.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {

            // The tab text doubles as the icon's content description.
            Image(
                painterResource(tab.icon),
                contentDescription = tab.text,
                modifier = Modifier.height(24.dp)
            )
        }
        // Unselected labels use fixed black, not a theme color.
        Text(
            text = tab.text,
            color = if (selected) MaterialTheme.colorScheme.primary else Color.Black
        )
    }
}
