package io.medrecord.desktop.ui.components.sidebar

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Collapsible sidebar component with expand/collapse functionality.
 *
 * This composable provides a sidebar that can be expanded to its full width
 * or collapsed to a narrow strip. Each item receives the current expansion state.
 *
 * @param modifier Modifier for the entire sidebar
 * @param expandedFraction Fraction of parent width when expanded (default: 0.3f = 30%)
 * @param collapsedWidth Width when collapsed (default: 60.dp)
 * @param titlePadding Padding around the header (default: 16.dp)
 * @param menuHeader Content displayed in header when expanded
 * @param menuIcon Icon displayed in header (shown only when expanded)
 * @param backgroundColor Background color of the sidebar
 * @param items Composable items, each invoked with whether the sidebar is expanded
 */
@Composable
fun CollapsibleSidebar(
    modifier: Modifier = Modifier,
    expandedFraction: Float = 0.3f,
    collapsedWidth: Dp = 60.dp,
    titlePadding: Dp = 16.dp,
    menuHeader: @Composable () -> Unit = {
        Text(
            text = "Menu",
            style = MaterialTheme.typography.titleMedium
        )
    },
    menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Medication,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp)
        )
    },
    backgroundColor: Color = MaterialTheme.colorScheme.primaryContainer,
    items: List<@Composable (Boolean) -> Unit>
) {
    // Expansion state lives only inside this composable and starts collapsed; it is lost when the
    // sidebar leaves composition, and callers cannot set it.
    val isExpanded = remember { mutableStateOf(false) }

    BoxWithConstraints(modifier = modifier.fillMaxHeight()) {
        // Expanded width follows the parent's max width, e.g. 1000.dp * 0.3f = 300.dp, so resizing
        // the parent changes it.
        val expandedWidth = maxWidth * expandedFraction
        // Toggling animates between the two widths instead of jumping.
        val sidebarWidth by animateDpAsState(
            targetValue = if (isExpanded.value) expandedWidth else collapsedWidth,
            label = "sidebar_width"
        )

        Column(
            modifier = Modifier
                .width(sidebarWidth)
                .fillMaxHeight()
                .background(backgroundColor)
        ) {
            // Header with menu title and collapse/expand button
            Row(
                modifier = Modifier.padding(titlePadding),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When collapsed, the header row shows only the toggle button, which keeps it
                // narrow enough for the collapsed width.
                if (isExpanded.value) {
                    menuIcon()
                }
                if (isExpanded.value) {
                    menuHeader()
                }
                // The weighted spacer takes the leftover row width, pushing the toggle button to
                // the trailing edge.
                Spacer(modifier = Modifier.weight(1f))
                IconButton(
                    onClick = {
                        isExpanded.value = !isExpanded.value
                    }
                ) {
                    // Shows a chevron while expanded (tap to collapse) and a menu icon while
                    // collapsed (tap to expand).
                    Icon(
                        imageVector = if (isExpanded.value) Icons.Default.ChevronLeft else Icons.Default.Menu,
                        contentDescription = null
                    )
                }
            }

            // Sidebar items
            LazyColumn(
                modifier = Modifier.fillMaxHeight()
            ) {
                // Items are keyed only by position, and every visible item recomposes with the new
                // state on each toggle.
                items(items.size) { itemIndex ->
                    items[itemIndex].invoke(isExpanded.value)
                }
            }
        }
    }
}
