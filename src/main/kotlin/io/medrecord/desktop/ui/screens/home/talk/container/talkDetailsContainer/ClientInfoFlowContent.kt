/*
 * Draws the client-info header of the talk details flow row: a person icon beside a one-line
 * label. When client selection is enabled, a spaced button follows that opens or closes the
 * new-client section. The button only flips the caller's isNewClientSectionActive state and reads
 * no other state. The caller owns that state, so other composables sharing it see each toggle.
 */
package io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.enums.ButtonStyle
import io.medrecord.desktop.ui.components.CommonButton

@Composable
internal fun FlowRowScope.ClientInfoFlowContent(
    isClientSelectionEnabled: Boolean,
    isNewClientSectionActive: MutableState<Boolean>,
) {
    // The icon and label sit in one vertically centred row 1 dp apart. The label's own 10 dp start
    // padding adds to that gap. A long label is cut to one line with an ellipsis.
    Row(
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = "client",
            modifier = Modifier.size(25.dp),
            tint = MaterialTheme.colorScheme.scrim,
        )
        Text(
            label("client.info"),
            modifier = Modifier.padding(start = 10.dp),
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.displayMedium,
        )
    }

    // When selection is disabled, neither the spacer nor the button is composed, so the section
    // cannot be opened from this header.
    if (isClientSelectionEnabled) {
        Spacer(modifier = Modifier.width(10.dp))

        val addNewClient = label("add.new.client")
        // Each click flips the flag: false becomes true and true becomes false, so a second press
        // closes the section again. With no remember keys, the lambda made in the first
        // composition is reused and keeps writing to that first state object.
        val openNewSection = remember { { isNewClientSectionActive.value = !isNewClientSectionActive.value } }
        val newClientButtonModifier = Modifier
            .padding(0.dp)
            .height(30.dp)
            .wrapContentWidth()
        CommonButton(
            text = addNewClient,
            onClick = openNewSection,
            style = ButtonStyle.Secondary,
            modifier = newClientButtonModifier,
            fontSize = 10,
        ) {
            // The plus icon is passed to CommonButton as trailing content with a null description,
            // which marks it as decorative for accessibility.
            Icon(imageVector = Icons.Default.Add, contentDescription = null)
        }
    }
}
