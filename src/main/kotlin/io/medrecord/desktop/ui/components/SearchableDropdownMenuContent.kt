/*
 * Draws the rows of a searchable dropdown menu from an already filtered item list. A click on a
 * row copies the item's label into the shared query state, passes the item to the selection
 * callback and then closes the menu through the shared expanded flag.
 */
package io.medrecord.desktop.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class SearchableDropdownMenuContent(
    private val filtered: List<Any>?,
    private val itemLabel: (Any) -> String,
    private val onItemSelected: (Any) -> Unit,
    private val query: MutableState<String>,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // A null list fails this test and reaches the else branch, where the safe call
                // emits no rows, so null shows an empty menu while an empty list shows the
                // placeholder.
                if (filtered?.isEmpty() == true) {
                    DropdownMenuItem(
                        text = { Text("No matches", color = Color.Gray) },
                        onClick = {}
                    )
                } else {
                    filtered?.forEach { item ->
                        DropdownMenuItem(
                            text = { SearchableDropdownItemText(itemLabel = itemLabel, item = item) },
                            onClick = {
                                query.value = itemLabel(item)
                                onItemSelected(item)
                                expanded.value = false
                            }
                        )
                    }
                }
            }
        }
    }
}
