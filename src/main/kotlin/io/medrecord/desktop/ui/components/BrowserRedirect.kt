/*
 * Builds the screen shown while sign-in continues in the external browser: one centred column with
 * an image, an explanatory text and a button. It holds no state; the text comes from the caller,
 * and the button only forwards clicks to the caller's callback, so actually opening the browser is
 * the caller's job.
 */
package io.medrecord.desktop.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import beltara.composeapp.generated.resources.Res
import beltara.composeapp.generated.resources.redirect_icon
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.enums.ButtonStyle
import org.jetbrains.compose.resources.painterResource

/**
 * Tells the user to continue in the browser: the redirect image, the info text and a button that
 * opens the browser through [onOpenInBrowser].
 */
@Composable
fun BrowserRedirect(
    modifier: Modifier = Modifier,
    infoText: String,
    onOpenInBrowser: () -> Unit
) {
    // The caller's modifier comes first, so its size or placement applies outside the 32 dp
    // padding; the Center arrangement only takes effect when the column is given more height than
    // its content.
    Column(
        modifier = modifier.padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Decorative only, so no content description is given.
        Image(
            painter = painterResource(Res.drawable.redirect_icon),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Capped at 600 dp wide so that long text wraps into centred lines in a wide window.
        Text(
            text = infoText,
            style = MaterialTheme.typography.displayMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 600.dp)
        )

        Spacer(modifier = Modifier.height(24.dp))

        CommonButton(
            text = label("browser.open"),
            onClick = onOpenInBrowser,
            style = ButtonStyle.Primary
        )
    }
}
