package io.medrecord.desktop.ui.components.sidebar

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CollapsibleSidebar(
    modifier: Modifier = Modifier.Companion,
    expandedFraction: Float = 0.3f,
    collapsedWidth: Dp = 60.dp,
    titlePadding: Dp = 16.dp,
    isAlignedToEnd: Boolean = false,
    menuHeader: @Composable () -> Unit = {},
    menuIcon: @Composable () -> Unit = {},
    backgroundColor: Color = MaterialTheme.colorScheme.primaryContainer,
    items: List<@Composable ((Boolean) -> Unit)>
) {
    // The sidebar always starts collapsed.
    var isExpanded by remember { mutableStateOf(false) }
    BoxWithConstraints(modifier.fillMaxHeight()) {
        val maxWidth = this.maxWidth
        // The expanded width follows the space the parent offers, so it is recomputed on resize.
        // For example, a 1000.dp wide parent with the default 0.3 fraction gives 300.dp.
        val expandedWidth = maxWidth * expandedFraction
        // The width animates between collapsed and expanded on every toggle, and also whenever
        // expandedWidth changes while expanded.
        val animatedWidth by animateDpAsState(
            targetValue = if (isExpanded) expandedWidth else collapsedWidth,
            label = "sidebar_width"
        )

        Column(
            modifier = Modifier.Companion
                .width(animatedWidth)
                .fillMaxHeight()
                .background(backgroundColor)
        ) {
            Row(
                modifier = Modifier.Companion
                    .padding(titlePadding)
                    .fillMaxWidth(),
                horizontalArrangement = if (isExpanded) Arrangement.SpaceBetween else Arrangement.Center,
                verticalAlignment = Alignment.Companion.CenterVertically
            ) {

                // When collapsed, the header and icon are left out and only the toggle shows,
                // centred in the collapsed width.
                if (isExpanded) {
                    Row {
                        menuIcon()
                        menuHeader()
                    }
                }

                IconButton(onClick = { isExpanded = !isExpanded }) {
                    CollapsibleSidebarToggleIcon(
                        isAlignedToEnd = isAlignedToEnd,
                        isExpanded = isExpanded
                    )
                }
            }

            LazyColumn(
                modifier = Modifier.Companion.fillMaxHeight()
            ) {
                // Here items(count) is the LazyListScope builder, and the items parameter is the
                // list of slots. Each slot is called by index with the current expanded flag, so
                // it can pick its compact or full layout.
                items(items.size) {
                    items[it](isExpanded)
                }
            }

        }
    }
}
