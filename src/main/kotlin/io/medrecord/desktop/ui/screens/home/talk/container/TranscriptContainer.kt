/*
 * Shows a loader while the report page loads; otherwise it shows a diarized transcript that can be
 * searched, scrolled and copied. Each message that passes the search filter gets a speaker header
 * with a coloured initial, the capitalised name and the time, followed by a tinted bubble with the
 * message text. The copy button takes every message, ignoring the filter, writes them to the
 * system clipboard and shows a popup. The search query and the popup flag are local remembered
 * state. The scroll state is shared by the message column and the scrollbar.
 */
package io.medrecord.desktop.ui.screens.home.talk.container

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.model.event.transcript.MultipleMessagesEvent
import io.medrecord.desktop.ui.components.CircularLoader
import io.medrecord.desktop.ui.components.ExpandableSearch
import io.medrecord.desktop.ui.screens.home.talk.container.diarization.CopiedPopup
import io.medrecord.desktop.util.SpeakerColors
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The transcript may be null. In that case the list renders nothing and the copy button puts an
 * empty string on the clipboard.
 */
@Composable
fun TranscriptContainer(
    reportPageLoading: Boolean,
    appointmentDiarization: MultipleMessagesEvent?
) {
    // The same state object drives the content column's verticalScroll and the VerticalScrollbar
    // adapter, so the scrollbar thumb follows the list.
    val scrollState = rememberScrollState()
    // These states are remembered above the loading branch, so the query and the popup flag
    // survive while the loader is showing.
    var query by remember { mutableStateOf("") }
    // Only the copy button sets this flag to true, and only the CopiedPopup dismiss callback sets
    // it back to false.
    var showCopied by remember { mutableStateOf(false) }

    // fillMaxHeight(0.98f) takes 98% of the parent's available height rather than all of it.
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.primaryContainer)
            .fillMaxHeight(0.98f)
            .fillMaxWidth()
            .padding(),
    ) {
        // While loading, the search field, copy button and transcript are not composed at all;
        // only the loader is.
        if (reportPageLoading) {
            CircularLoader()
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 30.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                ExpandableSearch(
                    query = query,
                    onQueryChange = { query = it },
                    placeholder = "",
                )

                // The copied lines use the zone-converted time with seconds, for example "09:05:07
                // - alice: hello", joined by newlines. Instant.parse throws if any sentAt is not
                // an ISO-8601 instant.
                IconButton(
                    onClick = {
                        val textToCopy = appointmentDiarization?.transcriptMessages
                            ?.joinToString("\n") { (speaker, content) ->
                                val time = Instant.parse(content.sentAt)
                                    .atZone(ZoneId.systemDefault())
                                    .format(DateTimeFormatter.ofPattern("HH:mm:ss"))
                                "$time - $speaker: ${content.text}"
                            } ?: ""

                        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                        val selection = StringSelection(textToCopy)

                        clipboard.setContents(selection, selection)
                        showCopied = true
                    },
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    Icon(
                        Icons.Filled.ContentCopy,
                        tint = MaterialTheme.colorScheme.surface,
                        contentDescription = "Copy to clipboard",
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
            // The Box stacks three children: the scrolling content, a scrollbar aligned to the
            // right edge, and the copied popup on top.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(horizontal = 30.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.TopStart,
            ) {
                // Content column
                Column(
                    modifier = Modifier
                        .verticalScroll(scrollState)
                        .fillMaxWidth()
                        .padding(end = 20.dp),
                ) {
                    // The filter is recomputed on every recomposition. A blank or whitespace-only
                    // query keeps every message. A message whose text is null is kept only while
                    // the query is blank, because the comparison with true fails for null.
                    val filteredMessages = appointmentDiarization?.transcriptMessages
                        ?.filter { (_, transcript) ->
                            query.isBlank() ||
                                transcript.text?.contains(query, ignoreCase = true) == true
                        }.orEmpty()

                    // Each message emits three blocks in order: a header row, a text bubble and a
                    // 25 dp gap.
                    filteredMessages.forEach { (speaker, content) ->
                        val bgColor = SpeakerColors.parseColorHex(SpeakerColors.getKeyColorForSpeaker(speaker))
                        // The text colour is also chosen per speaker. It applies only to the
                        // initial inside the circle; the name and time use the theme defaults.
                        val textColor = SpeakerColors.parseColorHex(SpeakerColors.getTextColorForSpeaker(speaker))
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The circle's size comes from its padding around the single initial
                            // letter.
                            Box(
                                modifier = Modifier
                                    .padding(bottom = 4.dp)
                                    .background(
                                        color = bgColor,
                                        shape = CircleShape
                                    )
                                    .padding(horizontal = 10.dp, vertical = 3.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // Shows only the first character, uppercased, so "doctor" becomes
                                // "D". An empty speaker name yields an empty badge.
                                Text(
                                    text = speaker.firstOrNull()?.uppercaseChar()?.toString() ?: "",
                                    color = textColor,
                                    style = MaterialTheme.typography.displaySmall
                                )
                            }

                            Spacer(modifier = Modifier.width(15.dp))
                            // Only the first character changes, and only when it is lowercase. For
                            // example, "doctor" becomes "Doctor", while "Dr. Smith" stays
                            // unchanged.
                            Text(
                                text = speaker.replaceFirstChar {
                                    // titlecase() returns a String, so the other branch converts
                                    // the Char to String to match.
                                    if (it.isLowerCase()) it.titlecase() else it.toString()
                                },
                                style = MaterialTheme.typography.displaySmall
                            )

                            Spacer(modifier = Modifier.width(15.dp))
                            // The header shows hours and minutes only, while the copied text
                            // includes seconds. Both use the system default time zone.
                            Text(
                                text = Instant.parse(content.sentAt)
                                    .atZone(ZoneId.systemDefault())
                                    .format(DateTimeFormatter.ofPattern("HH:mm")),
                                style = MaterialTheme.typography.displaySmall
                            )
                        }

                        // The modifier order matters here. The clip covers the whole box including
                        // the 10 dp top padding, while the translucent background starts below
                        // that padding.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(5.dp))
                                .padding(top = 10.dp)
                                .background(bgColor.copy(alpha = 0.5f)),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // When the text is null, the bubble box is still emitted but stays
                            // empty.
                            content.text?.let {
                                Text(
                                    text = it,
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                    fontSize = 14.sp,
                                    style = MaterialTheme.typography.displayMedium
                                )
                            }
                        }

                        // This gap separates one message block from the next.
                        Spacer(modifier = Modifier.height(25.dp))
                    }
                }

                // ScrollBar
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
                // It is placed last in the Box so that it draws above the message list and the
                // scrollbar.
                CopiedPopup(visible = showCopied, onDismiss = { showCopied = false })
            }
        }
    }
}
