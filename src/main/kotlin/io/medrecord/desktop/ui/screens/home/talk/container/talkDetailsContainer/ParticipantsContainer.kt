/*
 * Renders a rounded card for choosing how many people take part in a talk: a heading row with a
 * people icon and localized title, a localized description, then a NumberSelector. The card holds
 * no state of its own; the count comes in as a parameter, and each change goes back out through a
 * callback, so the caller owns the value.
 */
package io.medrecord.desktop.ui.screens.home.talk.container.talkDetailsContainer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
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
import io.medrecord.desktop.ui.components.NumberSelector

/**
 * Stateless: the shown count is always numberOfParticipants, which defaults to 1 when omitted, and
 * isTalkDetailsEditable is passed through to the selector unchanged.
 */
@Composable
fun ParticipantsContainer(
    isTalkDetailsEditable: Boolean,
    numberOfParticipants: Int = 1,
    onNumberChange: (Int) -> Unit,
) {


    // Padding comes before clip and background, so the 18dp horizontal margin stays outside the
    // rounded, coloured card; reordering them would paint the background into the margin.
    Row(
        modifier = Modifier
            .padding(horizontal = 18.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.background)
        ,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The content description is the literal "participants", not a value looked up
                // through label, unlike the visible texts.
                Icon(
                    Icons.Default.People, "participants",
                    modifier = Modifier.size(25.dp),
                    tint = MaterialTheme.colorScheme.scrim
                )

                Text(
                    label("participants"),
                    modifier = Modifier.padding(start = 10.dp),
                    fontSize = 13.sp,
                    style = MaterialTheme.typography.displayMedium

                )
            }

            Text(
                label("participant.description"),
                modifier = Modifier.padding(top = 10.dp),
                fontSize = 13.sp,
                style = MaterialTheme.typography.displaySmall

            )

            Box(
                modifier = Modifier.padding(vertical = 15.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The caller must store the value from onNumberChange and pass it back as
                // numberOfParticipants, or the selector keeps showing the old number; the bounds 0
                // and 100 are handed to NumberSelector as its min and max.
                NumberSelector(
                    isTalkDetailsEditable = isTalkDetailsEditable,
                    label = label("participants"),
                    number = numberOfParticipants,
                    onNumberChange = { onNumberChange(it) },
                    min = 0,
                    max = 100
                )
            }
        }

    }

}
