/*
 * Lays out a left sidebar of tab items with an optional bottom slot, beside a right pane that
 * draws content for the selected tab. The selected index is kept in remembered local state that
 * starts at 0, and clicking any item updates it, which recomposes the highlights and the content.
 */
package io.medrecord.desktop.ui.components.verticalTab

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.model.VerticalTab

/**
 * tabs must not be empty, since last() throws on an empty list; with one tab, the top group is
 * empty and that tab sits at the bottom as index 0.
 */
@Composable
fun VerticalTabContainer(
    tabs: List<VerticalTab>,
    onTabClick: (Int) -> Unit = {},
    bottomComponent: @Composable () -> Unit = {},
    content: @Composable (Int) -> Unit
) {
    var selectedIndex by remember { mutableStateOf(0) }
    Row(modifier = Modifier.fillMaxSize()) {
        // The sidebar takes one tenth of the row's width.
        Column(modifier = Modifier.fillMaxHeight()
            .fillMaxWidth(0.1f)
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(vertical = 8.dp)
        ) {
            // All tabs except the last one are stacked at the top
            tabs.dropLast(1).forEachIndexed { index, tab ->
                VerticalTabItem(tab = tab, selected = selectedIndex == index, onClick = { selectedIndex = index; onTabClick(index) })
            }
            // As the only weighted child, this spacer takes all spare height, pushing the last tab
            // and the bottom slot down.
            Spacer(modifier = Modifier.weight(2f))
            // The last tab is pinned below the spacer and does not notify onTabClick
            val lastIndex = tabs.lastIndex
            VerticalTabItem(tab = tabs.last(), selected = selectedIndex == lastIndex, onClick = { selectedIndex = lastIndex })
            Spacer(Modifier.height(16.dp))
            bottomComponent()
        }
        Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center
        ) {
            // Content is picked by index, so the caller must number its panes in the same order as
            // tabs.
            content(selectedIndex)
        }
    }
}
