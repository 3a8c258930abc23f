/*
 * Provides a collapsible search: a lone search button that, once clicked, gives way to a
 * fixed-width text field that slides in horizontally. Whether it is open combines a local flag
 * with the caller's query. A non-empty query keeps the field open even while the flag is false.
 * For that reason the close button must clear the query as well as reset the flag before the field
 * can collapse.
 */
package io.medrecord.desktop.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier

/**
 * A search icon that expands into a text field. The field is controlled: it shows [query] and
 * reports edits through [onQueryChange]. Closing it clears the query. It opens by itself while
 * [query] is not empty.
 */
@Composable
fun ExpandableSearch(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String
) {
    // remember evaluates this only when the composable first enters composition, so the flag
    // reflects the query at that moment only; later query changes are covered by isOpen instead.
    var expanded by remember { mutableStateOf(query.isNotEmpty()) }
    val isOpen = expanded || query.isNotEmpty()

    Row(verticalAlignment = Alignment.CenterVertically) {
        AnimatedVisibility(
            visible = isOpen,
            enter = expandHorizontally(),
            exit = shrinkHorizontally()
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                placeholder = { Text(placeholder) },
                singleLine = true,
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    IconButton(onClick = {
                        onQueryChange("")
                        expanded = false
                    }) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                },
                modifier = Modifier.width(280.dp)
            )
        }
        // Shown only while the field is hidden, so the two search icons never appear together;
        // clicking sets the flag, and the field then stays open with an empty query until Close is
        // pressed.
        if (!isOpen) {
            IconButton(onClick = { expanded = true }) {
                Icon(Icons.Default.Search, contentDescription = null)
            }
        }
    }
}
