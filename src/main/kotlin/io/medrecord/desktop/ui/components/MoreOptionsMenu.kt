/*
 * Provides an overflow menu whose open state lives locally: the icon button opens it, and both
 * dismissing it and choosing an entry close it. Every entry triggers the same onDelete callback,
 * so the strings in items serve only as labels.
 */
package io.medrecord.desktop.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * A ⋮ button that opens a menu of [items]. Delete is the only action the menu offers, so picking
 * an entry closes the menu and calls [onDelete].
 */
@Composable
fun MoreOptionsMenu(
    items: List<String>,
    onDelete: () -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each entry closes the menu first and then calls onDelete, which is not told which
            // entry was picked; with an empty items list the menu opens with no entries.
            items.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item) },
                    onClick = {
                        expanded = false
                        onDelete()
                    }
                )
            }
        }
    }
}
