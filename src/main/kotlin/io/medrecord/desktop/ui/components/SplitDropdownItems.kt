package io.medrecord.desktop.ui.components

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.medrecord.desktop.model.DropdownOption

/**
 * One menu item per option, in list order; picking one reports its value and closes the menu.
 */
@Composable
internal fun <T> List<DropdownOption<T>>.SplitDropdownItems(
    onItemSelected: (T) -> Unit,
    expanded: MutableState<Boolean>
) {
    // Labels need not be unique, and each option gets its own item. The value is reported before
    // the menu closes.
    forEach { option ->
        DropdownMenuItem(
            text = { Text(option.label) },
            onClick = {
                onItemSelected(option.value)
                expanded.value = false
            }
        )
    }
}
