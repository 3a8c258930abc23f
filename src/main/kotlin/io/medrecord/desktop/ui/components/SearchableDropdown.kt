package io.medrecord.desktop.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.PopupProperties

/**
 * A text field that filters [items] by their [itemToString] text as the user types, with the
 * matches in a menu below it. Picking one fills the field and reports it through [onItemSelected];
 * the field shows [selectedItem] again whenever the caller passes a new one.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T : Any> SearchableDropdown(
    items: List<T>?,
    selectedItem: T?,
    onItemSelected: (T) -> Unit,
    itemToString: (T) -> String,
    modifier: Modifier = Modifier
) {
    // Keyed on selectedItem, so typed text survives recomposition and is replaced when the caller
    // passes a different item. With no item the field starts empty.
    val query = remember(selectedItem) { mutableStateOf(selectedItem?.let(itemToString) ?: "") }
    val expanded = remember { mutableStateOf(false) }

    // The query is trimmed, matched anywhere and compared without case, so " ab " matches "Tab". A
    // blank query keeps every item, and null items gives a null list.
    val filtered: List<Any>? = items?.filter {
        itemToString(it).contains(query.value.trim(), ignoreCase = true)
    }
    // filtered holds only elements of items, so the casts back to T match what was passed in.
    val menuContent = SearchableDropdownMenuContent(
        filtered = filtered,
        itemLabel = { itemToString(it as T) },
        onItemSelected = { onItemSelected(it as T) },
        query = query,
        expanded = expanded
    )

    Box(modifier = modifier.fillMaxWidth()) {
        // Typing opens the menu even when nothing matches. The caller hears nothing until an item
        // is picked.
        OutlinedTextField(
            value = query.value,
            onValueChange = {
                query.value = it
                expanded.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = MaterialTheme.typography.displaySmall,
            trailingIcon = {
                IconButton(onClick = { expanded.value = !expanded.value }) {
                    Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                }
            }
        )
        // Not focusable, so typing keeps going to the text field while the menu is open.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            properties = PopupProperties(focusable = false)
        ) {
            with(menuContent) { invoke() }
        }
    }
}
