/*
 * Renders the talks list screen as a stateless Compose layout: a header with title, description
 * and a button for a new talk, then a filter and search row, then the appointments grouped by
 * date. All data arrives through parameters and every user action leaves through a callback, so
 * nothing changes on screen until the caller updates its state and recomposes with new values. The
 * new-talk button and a click on a list item both go through updateCurrentTalkSubScreen, choosing
 * NewTalk or TalkReport with the clicked appointment's id. Filter changes, search text and
 * deletions are passed straight up to the caller.
 */
package io.medrecord.desktop.ui.screens.home.talk

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.GroupedAppointments
import io.medrecord.desktop.model.TalkSubScreen
import io.medrecord.desktop.model.enums.AppointmentFilterType
import io.medrecord.desktop.model.enums.ButtonStyle
import io.medrecord.desktop.ui.components.CommonButton
import io.medrecord.desktop.ui.components.ExpandableSearch
import io.medrecord.desktop.ui.components.SplitDropdown
import io.medrecord.desktop.ui.components.StaticGroupedList

@Composable
fun TalkList(
    appointmentList: GroupedAppointments,
    selectedFilterType: AppointmentFilterType,
    searchQuery: String,
    onSearch: (String) -> Unit,
    onDelete: (String?) -> Unit,
    onFilterChange: (AppointmentFilterType) -> Unit,
    updateCurrentTalkSubScreen: (TalkSubScreen) -> Unit
) {
    Column(Modifier
        .fillMaxSize()
        .padding(top = 20.dp)
    ) {
        Row(Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
        ) {
            Column {
                // The explicit fontSize overrides the size from headlineMedium, while the rest of
                // that style still applies.
                Text(
                    text = label("talks"),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineMedium,
                    fontSize = 25.sp,
                    modifier = Modifier.padding(start = 21.dp)
                )

                Spacer(Modifier.height(12.dp))

                // The 0.80 alpha on onSurface dims the description against the title while keeping
                // the theme's colour.
                Text(
                    text = label("title.description"),
                    color = MaterialTheme.colorScheme.onSurface.copy(0.80f),
                    style = MaterialTheme.typography.headlineSmall,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(start = 21.dp)
                )

                Spacer(Modifier.height(12.dp))
            }

            // The weighted spacer takes all leftover width in the row, which pushes the button
            // group to the right edge.
            Spacer(Modifier.weight(1F))


            Row(Modifier.padding(end = 20.dp)) {

                Box {
                    CommonButton(
                        text = label("new.talk"),
                        onClick = {
                            updateCurrentTalkSubScreen(TalkSubScreen.NewTalk)
                        },
                        modifier = Modifier
                            .padding(0.dp)
                            .height(40.dp)
                            .wrapContentWidth(),
                        cornerRadius = 12,
                        style = ButtonStyle.Primary
                    ) {
                        // The content description is null because the button's own text already
                        // names the action, so the icon is decorative.
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                }

                Spacer(Modifier.width(10.dp))

                IconButton(
                    onClick = {},
                    modifier = Modifier
                        .size(40.dp)
                        .align(Alignment.Top)
                ) {
                }
            }
        }

        Row(modifier = Modifier
            .padding(start = 25.dp, end = 40.dp)
            .fillMaxWidth()) {

            // The options are rebuilt from every AppointmentFilterType entry on each
            // recomposition, in the enum's declaration order.
            val items = AppointmentFilterType.entries.map { it.toDropdownOption() }

            // selectedItem is the translated text for the chosen type's description key, not the
            // enum value itself. The selection callback hands back an AppointmentFilterType, which
            // is forwarded unchanged.
            SplitDropdown(
                items = items,
                selectedItem = label(selectedFilterType.description),
                modifier = Modifier.width(300.dp),
                onItemSelected = { selected -> onFilterChange(selected) }
            )

            Spacer(Modifier.weight(1f))

            Box {
                // The search field is controlled from outside: it shows searchQuery, and each edit
                // only goes to onSearch. A typed character appears only after the caller passes
                // back the updated query.
                ExpandableSearch(
                    query = searchQuery,
                    onQueryChange = { onSearch(it) },
                    placeholder = ""
                )
            }

            Box(Modifier.padding(top = 10.dp)) {
                IconButton(
                    onClick = {},
                    modifier = Modifier
                        .size(40.dp)
                ) {
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        // The list groups by appointmentList.byDate. Each appointment is drawn by TalkItem, which
        // is given its own click handler to open the report for that appointmentId, plus a delete
        // handler that forwards whatever nullable id TalkItem reports.
        StaticGroupedList(
            groupedItems = appointmentList.byDate,
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            itemContent = { appointment ->
                TalkItem(
                    appointment = appointment,
                    onItemClick = { updateCurrentTalkSubScreen(TalkSubScreen.TalkReport(appointment.appointmentId)) },
                    onDelete = { onDelete(it) }
                )
            })
    }
}
