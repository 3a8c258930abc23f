/*
 * Renders the client part of a talk's details as one rounded card: a header row with an icon, a
 * title and an optional add-client toggle, and below it a body area. Two pieces of local UI state,
 * the typed name and whether the new-client form is open, decide whether the body shows a name
 * form or a searchable client list. New clients and picked clients go back to the caller only
 * through the onNewClient and onClientSelected callbacks. The caller supplies selectedClient, and
 * a change to it is what closes an open form.
 */
package io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.dto.PersonPayload
import io.medrecord.desktop.model.enums.ButtonStyle
import io.medrecord.desktop.ui.components.CommonButton
import io.medrecord.desktop.ui.components.SearchableDropdown

/**
 * Client section of the talk details: the header with the new-client toggle, then either the
 * new-client form or the client dropdown. While client selection is disabled, the toggle is hidden
 * and the selected client is shown as text.
 */
@Composable
fun ClientInfoContainer(
    isClientSelectionEnabled: Boolean = true,
    clients: List<PersonPayload>,
    selectedClient: PersonPayload?,
    onNewClient: (String) -> Unit = {},
    onClientSelected: (PersonPayload) -> Unit,
) {
    // Text typed into the new-client field. It survives recomposition, is cleared by Cancel or by
    // the selection effect, and is kept when the header toggle closes the form, so reopening the
    // form shows the earlier text.
    var newClientName by remember { mutableStateOf("") }
    // Chooses between the form and the dropdown. It is not reset when isClientSelectionEnabled
    // turns false, so the form reappears if selection is enabled again.
    var isNewClientSectionActive by remember { mutableStateOf(false) }



    // Leave the new-client form once a client has been selected
    LaunchedEffect(selectedClient) {
        // The effect runs on first composition and again whenever selectedClient changes. It only
        // resets the form when the form is open and a client is present, so clearing the selection
        // to null leaves an open form untouched.
        if (isNewClientSectionActive && selectedClient != null) {
            isNewClientSectionActive = false
            newClientName = ""
        }
    }


    Row(
        modifier = Modifier
            .padding(
                horizontal = 18.dp
            )
            .clip(
                RoundedCornerShape(
                    12.dp
                )
            )
            .background(
                MaterialTheme.colorScheme.background
            )
    ) {

        Column(
            modifier = Modifier,
        ) {



            Row(
                modifier =
                    Modifier.padding(
                        15.dp
                    ).fillMaxWidth(),

                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = "client",
                    modifier =
                        Modifier.size(
                            20.dp
                        ),
                    tint = MaterialTheme.colorScheme.scrim
                )

                Text(
                    text = label("client.info"),
                    modifier =
                        Modifier.padding(
                            start = 10.dp
                        ),
                    fontSize = 13.sp
                )


                // The weighted spacer takes the leftover width of the row, which pushes the toggle
                // button to the right edge.
                Spacer(Modifier.weight(1f))

                if (isClientSelectionEnabled) {
                    // The button flips the form open or closed and is shown only while selection
                    // is enabled.
                    CommonButton(
                        text = label("add.new.client"),
                        onClick = {
                            isNewClientSectionActive = !isNewClientSectionActive
                        },
                        modifier = Modifier.padding(0.dp).height(35.dp).wrapContentWidth(),
                        fontSize = 12,
                        style = ButtonStyle.Secondary,
                        content = {
                            Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = null
                            )
                        },
                    )
                }
            }


            Box(
                modifier = Modifier.padding(
                    horizontal = 15.dp,
                    vertical = 30.dp
                ),
                contentAlignment = Alignment.TopStart
            ) {



                if (isClientSelectionEnabled) {
                    // With the form open, the dropdown is not composed at all, so the form and the
                    // list never show together.
                    if(isNewClientSectionActive){


                        Column(
                            verticalArrangement = Arrangement.spacedBy(20.dp),
                        ){


                            // Single-line input. Every keystroke is written to newClientName, and
                            // the field reads its value back from that state.
                            OutlinedTextField(
                                value = newClientName,
                                onValueChange = {
                                    newClientName = it
                                },
                                label = { Text(label("client.name")) },
                                placeholder = { Text(label("client.name")) },
                                singleLine = true,
                            )




                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ){
                                // The button is disabled while the text is blank, for example ""
                                // or "   ". The raw text, untrimmed, goes to onNewClient. The form
                                // does not close here; it closes only when the caller passes a
                                // different non-null selectedClient, which triggers the effect
                                // above.
                                CommonButton(
                                    text = label("add.client"),
                                    onClick = {
                                        onNewClient(newClientName)
                                    },
                                    modifier = Modifier.padding(0.dp).height(35.dp).wrapContentWidth(),
                                    enabled = !newClientName.isBlank(),
                                    fontSize = 12,
                                    style = ButtonStyle.Primary,
                                )

                                // Cancel both closes the form and clears the typed name, unlike
                                // the header toggle, which only closes it.
                                CommonButton(
                                    text = label("common.cancel"),
                                    onClick = {
                                        isNewClientSectionActive = false
                                        newClientName = ""
                                    },
                                    modifier = Modifier.padding(0.dp).height(35.dp).wrapContentWidth(),
                                    fontSize = 12,
                                    style = ButtonStyle.Secondary,
                                )
                            }

                        }

                    }else{
                        // Selection is forwarded to the caller unchanged. Items whose name or name
                        // text is null are shown as an empty string.
                        SearchableDropdown<PersonPayload>(
                            items = clients,
                            selectedItem = selectedClient,
                            onItemSelected = { onClientSelected(it) },
                            itemToString = { it.name?.text.orEmpty() }
                        )
                    }
                } else {
                    // Read-only view used while selection is disabled. It shows the selected
                    // client's name, or an empty string when there is no client or no name.
                    Text(
                        text = selectedClient?.name?.text ?: "",
                        style = MaterialTheme.typography.displaySmall,
                    )
                }
            }


        }

    }

}
