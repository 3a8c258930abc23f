/*
 * Draws the header shown when starting a new talk: a back-arrow button beside a title and a
 * description, both looked up from keys through label(). It holds no state; tapping the arrow only
 * invokes the caller's onBack, so navigation is left to whoever places this header.
 */
package io.medrecord.desktop.ui.screens.home.talk.container

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.i18n.label

@Composable
fun NewTalkHeaderContainer(
    onBack: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
        // This 8.dp padding adds to the Row's 10.dp horizontal padding, so the arrow sits 18.dp
        // from the left edge.
        IconButton(
            onClick = { onBack() },
            modifier = Modifier.padding(8.dp),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "back",
                tint = MaterialTheme.colorScheme.onSurface
            )
        }

        Column {
            // The explicit 20.sp fontSize overrides the size from displayMedium while keeping that
            // style's other attributes.
            Text(
                text = "new.talk".label(),
                style = MaterialTheme.typography.displayMedium,
                fontSize = 20.sp,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(start = 21.dp)
            )
            Spacer(Modifier.height(12.dp))
            // At 0.8 alpha the description reads dimmer than the title, and the matching 21.dp
            // start padding keeps both texts' left edges aligned.
            Text(
                text = "new.talk.description".label(),
                style = MaterialTheme.typography.displaySmall,
                fontSize = 15.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                modifier = Modifier.padding(start = 21.dp)
            )
            // The trailing spacer leaves a 12.dp gap below the description before whatever follows
            // the header.
            Spacer(Modifier.height(12.dp))
        }
    }
}
