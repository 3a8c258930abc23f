/*
 * Shows a rounded card where the user edits a talk's date, start time and end time. The card keeps
 * no state of its own: it displays the values it is given and passes every edit up to the caller
 * through the three callbacks. The date picker reports its change as a String, while both time
 * pickers report an OffsetDateTime. The same editability flag and selectedDate go to every picker
 * that takes them, and the end-time picker also receives startTime.
 */
package io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.ui.components.DatePickerField
import io.medrecord.desktop.ui.components.TimePickerField
import java.time.OffsetDateTime

/**
 * endTime defaults to an empty string when it is omitted, but an explicit null is still accepted
 * and passed unchanged to the end-time picker.
 */
@Composable
fun DateAndTimeContainer(
    isTalkDetailsEditable: Boolean,
    selectedDate: String,
    startTime: String,
    endTime: String? = "",
    onSelectedDateChange: (String) -> Unit,
    onStartTimeChange: (OffsetDateTime) -> Unit,
    onEndTimeChange: (OffsetDateTime) -> Unit
) {
    // Padding comes before clip, so it forms an outer margin; clip comes before background, so the
    // background takes the 12dp rounded shape.
    Row(
        modifier = Modifier
            .padding(horizontal = 18.dp, vertical = 0.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.background),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Container Title
            Row(
                modifier = Modifier.padding(vertical = 15.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The content description is a fixed string, while the visible title beside it
                // comes from label lookup.
                Icon(
                    imageVector = Icons.Default.CalendarMonth,
                    contentDescription = "CalendarMonth",
                    modifier = Modifier.size(25.dp),
                    tint = MaterialTheme.colorScheme.scrim
                )
                Text(
                    text = label("date.and.time"),
                    modifier = Modifier.padding(start = 10.dp),
                    fontSize = 13.sp,
                    style = MaterialTheme.typography.displayMedium
                )
            }
            // Content
            DatePickerField(
                isTalkDetailsEditable,
                label("date"),
                selectedDate,
                {
                    // The new date string is forwarded unchanged; the date is not parsed or
                    // checked here.
                    onSelectedDateChange(it)
                }
            )
            // With SpaceBetween, the two time pickers sit at opposite edges when they fit on one
            // line. When space is narrow they wrap onto separate lines, 15dp apart.
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                // The start picker gets selectedDate but no start time to compare against, unlike
                // the end picker below.
                TimePickerField(
                    isTalkDetailsEditable,
                    label("time"),
                    startTime,
                    selectedDate,
                    onTimeChanged = {
                        onStartTimeChange(it)
                    }
                )
                // These arguments are positional, so startTime and the callback must stay in the
                // order TimePickerField declares its parameters.
                TimePickerField(
                    isTalkDetailsEditable,
                    label("end.time"),
                    endTime,
                    selectedDate,
                    startTime,
                    {
                        onEndTimeChange(it)
                    }
                )
            }
        }
    }
}
