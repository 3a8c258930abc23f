/*
 * Lays out a vertical accordion in which every item contributes a clickable title row, a content
 * block that animates in and out, and a divider. A single remembered list of indexes, shared by
 * all rows, tracks which items are open. Several items can therefore be open at once. That state
 * survives recomposition, but it is lost when the list leaves the composition.
 */
package io.medrecord.desktop.ui.components.expandableList

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.model.ExpandableItem

/**
 * An accordion: each item shows its title, and clicking the title opens or closes its content.
 * Items start closed and open independently. It does not scroll by itself; the parent decides.
 */
@Composable
fun ExpandableList(items: List<ExpandableItem>, modifier: Modifier = Modifier) {
    // Open state is held by position, so it follows the item at that index.
    val expandedIndexes = remember { mutableStateListOf<Int>() }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        items.forEachIndexed { index, item ->
            val isExpanded = index in expandedIndexes
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // isExpanded was read during composition, so a click toggles from the
                        // state of the last recomposition; add is never called for an index
                        // already in the list, because such a row shows as expanded and removes
                        // instead.
                        if (isExpanded) expandedIndexes.remove(index) else expandedIndexes.add(index)
                    }
                    .padding(vertical = 12.dp, horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.weight(1f)
                )
                Icon(
                    imageVector = if (isExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = null
                )
            }
            // The content lambda runs only while the item is open or its exit animation is still
            // playing; closed items do not compose their content.
            AnimatedVisibility(visible = isExpanded) {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    item.content()
                }
            }
            // Drawn after every item including the last, so the list also ends with a divider.
            HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f))
        }
    }
}
