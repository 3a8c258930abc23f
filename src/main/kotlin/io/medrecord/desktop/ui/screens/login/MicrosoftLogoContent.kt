/*
 * Supplies Row content that draws the Microsoft logo at 32 dp, followed by a 20 dp gap.
 */
package io.medrecord.desktop.ui.screens.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import beltara.composeapp.generated.resources.Res
import beltara.composeapp.generated.resources.microsoft_icon
import org.jetbrains.compose.resources.painterResource

/**
 * Typed as a RowScope extension lambda, so it can only be placed inside a Row's content. The
 * Spacer separates the logo from whatever the caller puts after it.
 */
internal val microsoftLogoContent: @Composable (RowScope.() -> Unit) = {
    Image(
        painter = painterResource(Res.drawable.microsoft_icon),
        contentDescription = "Microsoft logo",
        modifier = Modifier.size(32.dp)
    )
    Spacer(Modifier.width(20.dp))
}
