package io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.dto.PersonPayload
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
    // This state lives only while this composable stays in composition. Leaving the screen drops
    // an unfinished name and resets to the dropdown.
    val newClientName = remember { mutableStateOf("") }
    val isNewClientSectionActive = remember { mutableStateOf(false) }



    // Leave the new-client form once a client has been selected
    LaunchedEffect(selectedClient) {
        // The effect runs again only when selectedClient changes. Reselecting the client that is
        // already selected does not close the form. The check for null keeps the form open when
        // the selection is cleared.
        if (isNewClientSectionActive.value && selectedClient != null) {
            isNewClientSectionActive.value = false
            newClientName.value = ""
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



            // The header toggles the form. Closing it this way keeps the typed name, so it
            // reappears when the form is reopened, whereas Cancel clears it.
            FlowRow(
                modifier =
                    Modifier.padding(
                        15.dp
                    ).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                ClientInfoFlowContent(
                    isClientSelectionEnabled = isClientSelectionEnabled,
                    isNewClientSectionActive = isNewClientSectionActive,
                )
            }


            Box(
                modifier = Modifier.padding(
                    horizontal = 15.dp,
                    vertical = 30.dp
                ),
                contentAlignment = Alignment.TopStart
            ) {



                // Only one of the form or the dropdown is shown at a time, so no client can be
                // picked from the list while the form is open.
                if(isClientSelectionEnabled && isNewClientSectionActive.value){


                    Column(
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ){


                        OutlinedTextField(
                            value = newClientName.value,
                            onValueChange = {
                                newClientName.value = it
                            },
                            label = { Text(label("client.name")) },
                            placeholder = { Text(label("client.name")) },
                            singleLine = true,
                        )




                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ){
                            // Adding a client does not close the form or clear the name here. The
                            // form closes only when the caller then supplies a different non-null
                            // selectedClient, which triggers the effect above. Until then, a
                            // second press sends the same name again.
                            AddClientFlowContent(
                                onNewClient = onNewClient,
                                newClientName = newClientName,
                                isNewClientSectionActive = isNewClientSectionActive,
                            )
                        }

                    }

                }else if(isClientSelectionEnabled){
                    // The dropdown shows selectedClient as given by the caller and reports picks
                    // through onClientSelected. The displayed selection changes only once the
                    // caller passes the new value back.
                    SearchableDropdown<PersonPayload>(
                        items = clients,
                        selectedItem = selectedClient,
                        onItemSelected = { onClientSelected(it) },
                        itemToString = { it.name?.text.toString() }
                    )
                }else{
                    Text(
                        text = selectedClient?.name?.text ?: "",
                        style = MaterialTheme.typography.displaySmall,
                    )
                }
            }


        }

    }

}
