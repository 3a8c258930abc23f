/*
 * Collects a six-digit time-based one-time code and passes it to the caller. The typed code lives
 * in local remembered state, and the field's input filter keeps that state to at most six digits.
 * Both the keyboard Done action and the Next button submit only once exactly six digits are
 * present and no load is running. The caller owns isLoading and decides what happens after
 * onSubmit or onCancel.
 */
package io.medrecord.desktop.ui.screens.login.totp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.enums.ButtonStyle
import io.medrecord.desktop.ui.components.CommonButton

/**
 * TOTP verification component.
 */
@Composable
fun TotpVerification(
    isLoading: Boolean = false,
    modifier: Modifier = Modifier,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit = {}
) {
    // Starts empty, and remember keeps the typed code across recompositions; only the field's
    // change handler below writes it.
    var totpCode by remember { mutableStateOf("") }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label("totp.enter.six.digit.code"),
            style = MaterialTheme.typography.h6
        )

        Spacer(modifier = Modifier.height(16.dp))

        OutlinedTextField(
            value = totpCode,
            onValueChange = { value ->
                if (value.length <= 6 && value.all { it.isDigit() }) {
                    // An edit that breaks either rule is dropped whole, so the previous value
                    // stays: with "123456" entered, a seventh digit is ignored, and pasting "12a4"
                    // into an empty field leaves it empty.
                    totpCode = value
                }
            },
            label = { Text(label("totp.code")) },
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { if (totpCode.length == 6 && !isLoading) onSubmit(totpCode) }
            ),
            singleLine = true
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Enabled under the same six-digit and not-loading condition as the Done action, so both
        // ways of submitting agree.
        CommonButton(
            text = label("common.next"),
            onClick = { onSubmit(totpCode) },
            enabled = totpCode.length == 6 && !isLoading,
            isLoading = isLoading,
            style = ButtonStyle.Primary,
            modifier = Modifier
                .padding(top = 16.dp)
                .width(200.dp)
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Stays usable with any code length and is disabled only while loading.
        CommonButton(
            text = label("common.cancel"),
            onClick = onCancel,
            enabled = !isLoading,
            style = ButtonStyle.Secondary,
            modifier = Modifier
                .padding(top = 16.dp)
                .width(200.dp)
        )
    }
}
