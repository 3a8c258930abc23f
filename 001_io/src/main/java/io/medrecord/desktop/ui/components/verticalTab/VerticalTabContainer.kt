package io.medrecord.desktop.ui.components.verticalTab

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

@Composable
fun VerticalTabContainer(
    tabs: List<VerticalTab>,
    bottomComponent: @Composable () -> Unit = {

    },
    content: @Composable (Int) -> Unit
) {
    // The selection is held as a plain index, not as a key per tab. If the tab list shrinks,
    // selectedIndex can point past lastIndex, so no tab is highlighted and content still receives
    // the stale index.
    var selectedIndex by remember { mutableStateOf(0) }

    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(140.dp)
                .background(MaterialTheme.colorScheme.primaryContainer)
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Indexes here match positions in tabs, so index 0 of the loop is index 0 passed to
            // content.
            tabs.dropLast(1).forEachIndexed { index, tab ->
                VerticalTabItem(
                    tab = tab,
                    selected = selectedIndex == index,
                    onClick = { selectedIndex = index }
                )
            }
            // The weighted spacer takes all the leftover height, pushing the last tab and
            // bottomComponent to the bottom.
            Spacer(modifier = Modifier.weight(2f))
            // The last tab is pushed to the bottom of the column
            val lastIndex = tabs.lastIndex
            // tabs.last() throws NoSuchElementException on an empty list, so tabs must hold at
            // least one tab. With exactly one, dropLast(1) yields nothing and the single tab sits
            // alone at the bottom.
            VerticalTabItem(
                tab = tabs.last(),
                selected = selectedIndex == lastIndex,
                onClick = { selectedIndex = lastIndex }
            )
            Spacer(modifier = Modifier.height(16.dp))
            bottomComponent()
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center
        ) {
            content(selectedIndex)
        }
    }
}
