/*
 * Draws a two-part selector: a bordered label showing the current selection text and, beside it,
 * an arrow box that opens a Material 3 exposed dropdown. The open or closed state lives in one
 * remembered boolean, which the menu box toggles, dismissal clears, and which is passed with the
 * option list and callback to SplitDropdownItems to render the entries. The label shows a plain
 * string from the caller, so it changes only when the caller passes a new value after
 * onItemSelected fires.
 */
package io.medrecord.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.model.DropdownOption

/**
 * selectedItem is shown as given and is never matched against items, so it can differ from every
 * option's label.
 */
@Composable
fun <T> SplitDropdown(
    items: List<DropdownOption<T>>,
    selectedItem: String,
    modifier: Modifier = Modifier,
    onItemSelected: (T) -> Unit
) {
    // remember keeps the flag across recompositions, and it starts closed; the toggle, the dismiss
    // handler and the item list all share this one state object.
    val expanded = remember { mutableStateOf(false) }

    // The row is fixed at 48dp tall after its 16dp padding, so both halves must fit that height.
    Row(
        modifier = modifier
            .padding(16.dp)
            .height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Selected item label
        Box(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .clip(RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp, bottomEnd = 5.dp, topEnd = 5.dp))
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
                    shape = RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp, bottomEnd = 5.dp, topEnd = 5.dp)
                )
                .background(Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // One line with ellipsis keeps a long selection from growing past the fixed row
            // height.
            Text(
                text = selectedItem,
                style = MaterialTheme.typography.headlineSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // The label takes 80% of the row's width, and this gap and the arrow box share the rest;
        // for a 500dp content width that gives a 400dp label, a 4dp gap and a 96dp arrow box.
        Spacer(Modifier.width(4.dp))

        // Dropdown menu
        ExposedDropdownMenuBox(
            expanded = expanded.value,
            onExpandedChange = { expanded.value = !expanded.value },
        ) {
            // menuAnchor makes this box the click target that toggles the menu and the point the
            // menu opens from; its radii mirror the label's so the halves read as one control.
            Box(
                modifier = Modifier
                    .menuAnchor()
                    .clip(RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp, bottomStart = 5.dp, topStart = 5.dp))
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
                        shape = RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp, bottomStart = 5.dp, topStart = 5.dp)
                    )
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f)
                    .background(Color.Transparent),
                contentAlignment = Alignment.TopStart,
            ) {
                Icon(
                    imageVector = Icons.Outlined.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .align(Alignment.Center)
                )
            }
            // A click outside the menu requests dismissal, which sets the flag to closed rather
            // than toggling it.
            ExposedDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier
                    .fillMaxWidth(0.35f)
                    .background(MaterialTheme.colorScheme.primaryContainer)
            ) {
                // The MutableState itself is passed, not its value, so SplitDropdownItems can read
                // or write the shared open flag.
                items.SplitDropdownItems(onItemSelected, expanded)
            }
        }
    }
}
