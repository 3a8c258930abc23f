package io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
 * Holds no state of its own: the caller supplies the date and times and must pass updated values
 * back after each callback for the pickers to change.
 */
@Composable
fun DateAndTimeContainer(
    selectedDate: String,
    startTime: String,
    endTime: String? = "",
    onSelectedDateChange: (String) -> Unit,
    onStartTimeChange: (OffsetDateTime) -> Unit,
    onEndTimeChange: (OffsetDateTime) -> Unit,
) {
    // Padding comes before clip and background, so the 18dp margin stays outside the rounded 12dp
    // background instead of being filled by it.
    Row(
        modifier = Modifier
            .padding(horizontal = 18.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.background),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 15.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Row(
                modifier = Modifier
                    .padding(horizontal = 0.dp, vertical = 15.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.CalendarMonth,
                    contentDescription = "CalendarMonth",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.scrim,
                )
                Text(
                    text = label("date.and.time"),
                    modifier = Modifier.padding(start = 10.dp),
                    fontSize = 13.sp
                )
            }
            DatePickerField("date",selectedDate,{onSelectedDateChange(it)})
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(40.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ){
                // The start time arrives as a String but changes are reported as an
                // OffsetDateTime, so the caller does any conversion back to text.
                TimePickerField(label("time"),startTime,{onStartTimeChange(it)},Modifier.weight(1f))
                // Each picker and this spacer take weight 1f, so the row's width (inside its 40dp
                // padding) splits into thirds, with the gap as wide as each field.
                Spacer(Modifier.weight(1f))
                // endTime is nullable and defaults to an empty string; it is handed to the picker
                // as is.
                TimePickerField(label("end.time"),endTime,{onEndTimeChange(it)},Modifier.weight(1f))
            }
        }
    }
}
