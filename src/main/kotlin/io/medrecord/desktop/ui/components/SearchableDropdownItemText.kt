package io.medrecord.desktop.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One row's text in the searchable dropdown: the item as [itemLabel] renders it.
 */
@Composable
internal fun SearchableDropdownItemText(itemLabel: (Any) -> String, item: Any) {
    // The text is exactly what itemLabel returns, with no formatting added.
    Text(itemLabel(item))
}
