/*
 * Shows live transcript messages in a scrolling list inside a translucent, rounded panel, with a
 * scrollbar on the right edge. One list state is shared by the list, the scrollbar and an effect
 * that scrolls to the last message whenever the message count changes.
 */
package io.medrecord.desktop.ui.screens.home.talk.container

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.model.event.transcript.TranscriptMessageEvent
import kotlinx.coroutines.launch

@Composable
fun LiveTranscriptContainer(
    messages: List<TranscriptMessageEvent>
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Keyed on the count alone, so only added or removed messages restart this effect; editing a
    // message in place does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            // Keep the newest message in view
            scope.launch {
                // With five messages, lastIndex is 4. The isNotEmpty check avoids scrolling to
                // index -1.
                listState.animateScrollToItem(messages.lastIndex)
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .fillMaxHeight(0.7f)
            .padding(top = 30.dp)
            .padding(horizontal = 10.dp)
            .clip(RoundedCornerShape(12))
            .background(MaterialTheme.colorScheme.background.copy(0.5f)),
        contentAlignment = Alignment.TopStart
    ) {
        // The list keeps a fixed 300.dp height, while the surrounding box is sized as a fraction
        // of its parent.
        LazyColumn(
            modifier = Modifier
                .height(300.dp)
                .padding(8.dp),
            state = listState
        ) {
            items(messages) { message -> LiveTranscriptItemContent(message) }
        }
        // The scrollbar reads the same listState, so its thumb also follows the automatic scrolls.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(listState),
            modifier = Modifier
                .align((Alignment.CenterEnd))
                .fillMaxHeight()
        )
    }
}
