/*
 * Renders a lazily composed list of date sections from a map of dates to items, inserting a header
 * row before each date's items. The caller does the grouping and ordering; nothing here sorts
 * dates or items.
 */
package io.medrecord.desktop.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.util.DateUtil
import java.time.LocalDate

/**
 * A list grouped by date: each group gets a header from [DateUtil.formatDateHeader] followed by its
 * items, in the map's own order.
 */
@Composable
fun <T> StaticGroupedList(
    groupedItems: Map<LocalDate, List<T>>,
    modifier: Modifier = Modifier,
    itemContent: @Composable (T) -> Unit
) {
    LazyColumn(modifier = modifier) {
        // Each header uses its date as the lazy key, and keys must be unique within the column;
        // map keys are unique, so headers never clash, while item rows get default position-based
        // keys.
        groupedItems.forEach { (date, itemsOfDate) ->
            item(key = date) {
                Text(
                    text = DateUtil.formatDateHeader(date),
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
                )
            }
            items(itemsOfDate) { item ->
                itemContent(item)
            }
        }
    }
}
