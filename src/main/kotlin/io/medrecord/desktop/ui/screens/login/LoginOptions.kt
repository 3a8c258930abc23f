/*
 * Shows the login choice screen: a centred logo at the top, then two stacked buttons that hand
 * control back to the caller through the email and Microsoft callbacks. Its only state is the
 * caller's isMicrosoftLoading flag. While that flag is true, both buttons are disabled and the
 * Microsoft button gets it as isLoading.
 */
package io.medrecord.desktop.ui.screens.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import beltara.composeapp.generated.resources.Res
import beltara.composeapp.generated.resources.healthtalk_with_slogan
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.enums.ButtonStyle
import io.medrecord.desktop.ui.components.CommonButton
import org.jetbrains.compose.resources.painterResource

/**
 * Holds no state of its own. The caller must set isMicrosoftLoading back to false when sign-in
 * ends, or both buttons stay disabled.
 */
@Composable
internal fun LoginOptions(
    modifier: Modifier = Modifier,
    isMicrosoftLoading: Boolean,
    onSelectLoginWithEmail: () -> Unit,
    onSelectLoginWithMicrosoft: () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.fillMaxWidth().padding(top = 20.dp)) {
            // The full-width Box with a Center-aligned Row keeps the logo horizontally centred
            // whatever its width.
            Row(
                modifier = Modifier.align(Alignment.Center),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                Image(
                    painter = painterResource(Res.drawable.healthtalk_with_slogan),
                    contentDescription = label("login.logo"),
                    modifier = Modifier.height(200.dp),
                )
            }
        }
        
        // Login option buttons
        Box(Modifier.widthIn(max = 1000.dp)) {
            // The email button is also disabled while Microsoft sign-in loads, so a second login
            // path cannot start during the first.
            CommonButton(
                text = label("login.option.email"),
                onClick = onSelectLoginWithEmail,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 150.dp),
                enabled = !isMicrosoftLoading,
                style = ButtonStyle.Primary,
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Each box caps its button's width at 1000 dp, and the 150 dp side padding takes 300 dp of
        // that. On a wide window the button is at most 700 dp.
        Box(Modifier.widthIn(max = 1000.dp)) {
            CommonButton(
                text = label("login.option.microsoft"),
                onClick = onSelectLoginWithMicrosoft,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 150.dp),
                enabled = !isMicrosoftLoading,
                isLoading = isMicrosoftLoading,
                style = ButtonStyle.Secondary,
                content = {
                    Icon(
                        Icons.Default.ExitToApp,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                },
            )
        }
    }
}
