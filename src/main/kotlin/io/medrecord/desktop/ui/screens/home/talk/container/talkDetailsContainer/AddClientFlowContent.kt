/*
 * Draws the add and cancel buttons of the new-client form in a flow row. Both work on the caller's
 * name and section-visibility states. Submitting passes the current name to onNewClient and does
 * not reset either state here.
 */
package io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.enums.ButtonStyle
import io.medrecord.desktop.ui.components.CommonButton

@Composable
internal fun FlowRowScope.AddClientFlowContent(
    onNewClient: (String) -> Unit,
    newClientName: MutableState<String>,
    isNewClientSectionActive: MutableState<Boolean>,
) {
    val addClient = label("add.client")
    // The name is read when the button is clicked, not when the lambda is remembered, so the
    // latest text is sent even though only onNewClient is a key.
    val addNewClientSubmit = remember(onNewClient) { { onNewClient(newClientName.value) } }
    val addClientButtonModifier = Modifier
        .padding(0.dp)
        .height(35.dp)
        .wrapContentWidth()
    // The button is enabled only while the name has a non-whitespace character, so a name like "
    // " never reaches onNewClient.
    CommonButton(
        text = addClient,
        onClick = addNewClientSubmit,
        style = ButtonStyle.Primary,
        modifier = addClientButtonModifier,
        fontSize = 12,
        enabled = newClientName.value.isNotBlank(),
    )

    val cancel = label("common.cancel")
    // Closes the section and empties the name. Below, remember without keys keeps the lambda from
    // the first composition, which writes to the state objects captured then.
    val cancelNewClient = {
        isNewClientSectionActive.value = false
        newClientName.value = ""
    }
    CommonButton(
        text = cancel,
        onClick = remember { cancelNewClient },
        style = ButtonStyle.Secondary,
        modifier = addClientButtonModifier,
        fontSize = 12,
    )
}
