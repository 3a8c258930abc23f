/*
 * Renders a stateless tab row whose highlighted tab is whatever index the caller passes; a click
 * does not move the highlight by itself, only the caller updating selectedIndex does.
 */
package io.medrecord.desktop.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A row of text tabs; the caller holds the selection and is told about clicks.
 */
@Composable
fun HorizontalTabBar(
    tabs: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    TabRow(
        selectedTabIndex = selectedIndex,
        containerColor = MaterialTheme.colorScheme.background
    ) {
        // Each tab reports its list position, so the index passed to onSelect follows the order of
        // tabs.
        tabs.forEachIndexed { index, title ->
            Tab(
                selected = selectedIndex == index,
                onClick = { onSelect(index) },
                text = {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
            )
        }
    }
}
