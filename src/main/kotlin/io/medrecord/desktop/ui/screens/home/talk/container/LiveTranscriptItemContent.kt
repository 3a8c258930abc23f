/*
 * Renders a transcript message as a lazy list item: a header row with a badge, the author's role
 * name and the send time, then a full-width shaded box with the message text. The class keeps the
 * whole list, and its invoke extension picks one entry by index, so it runs only inside a
 * LazyItemScope. The top-level function wraps a single entry in a one-element list and calls
 * invoke with index 0.
 */
package io.medrecord.desktop.ui.screens.home.talk.container

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.model.event.transcript.TranscriptMessageEvent
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class LiveTranscriptItemContent(
    private val items: List<TranscriptMessageEvent>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside the list throws IndexOutOfBoundsException, since nothing checks the
        // bounds.
        val item = items[index]

        // Puts a 25 dp gap above every entry, which separates it from the one before.
        Spacer(Modifier.height(25.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Modifier order matters here: the 4 dp bottom padding sits outside the circle
            // background, while the later 10 dp by 3 dp padding sits inside it and sets the
            // badge's size around its text.
            Box(
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .background(
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        shape = CircleShape
                    )
                    .padding(
                        horizontal = 10.dp,
                        vertical = 3.dp
                    ),
                contentAlignment = Alignment.Center
            ) { Text("...", color = MaterialTheme.colorScheme.onBackground) }
            Spacer(Modifier.width(15.dp))
            Text(item.authorRoleName)
            Spacer(Modifier.width(15.dp))
            // sentAt must be an ISO-8601 instant, or Instant.parse throws during composition. The
            // time is shown in the system zone as 24-hour time, so 14:05 UTC reads 16:05 in a
            // UTC+2 zone.
            Text(
                Instant.parse(item.sentAt)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("HH:mm"))
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
                .background(
                    color = MaterialTheme.colorScheme.tertiaryContainer,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = item.messageText,
                modifier = Modifier.padding(8.dp)
            )
        }
    }
}

/**
 * Renders one transcript entry with the LiveTranscriptItemContent class, for lists that hand out
 * the entry rather than its index.
 */
@Composable
fun LazyItemScope.LiveTranscriptItemContent(item: TranscriptMessageEvent) {
    // with brings the new instance into scope so its member extension invoke can run on this
    // LazyItemScope.
    with(LiveTranscriptItemContent(listOf(item))) { invoke(0) }
}
