package io.medrecord.desktop.ui.screens.login.credentials

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.medrecord.desktop.i18n.label
import io.medrecord.desktop.model.auth.LoginData
import io.medrecord.desktop.model.enums.ButtonStyle
import io.medrecord.desktop.ui.components.CommonButton

/**
 * Email/password form with a "remember me" choice. It only reports clicks; the caller signs in.
 */
@Composable
fun LoginWithCredentialsForm(
    isLoading: Boolean,
    modifier: Modifier = Modifier,
    onSubmitClick: (LoginData, Boolean) -> Unit,
    onCancelClick: () -> Unit
) {
    // These values live only in this form and are kept with remember, so they survive
    // recomposition but reset when the form leaves composition. The caller sees them only through
    // onSubmitClick.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(false) }

    // Submitting needs both fields and no request in flight.
    val canSubmit = email.isNotBlank() && password.isNotEmpty() && !isLoading
    // The Done key calls this too and is not blocked by the button state, so the check is repeated
    // here. The email is trimmed but the password is sent exactly as typed, spaces included. A
    // password of only spaces passes the isNotEmpty check.
    val submit = {
        if (canSubmit) onSubmitClick(LoginData(email = email.trim(), password = password), rememberMe)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This field has no keyboard action, so only the password field's Done submits from the
        // keyboard.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(label("login.email")) },
            enabled = !isLoading,
            singleLine = true,
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            ),
            modifier = Modifier.width(400.dp)
        )

        Spacer(modifier = Modifier.height(16.dp))

        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(label("login.password")) },
            enabled = !isLoading,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            modifier = Modifier.width(400.dp)
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Same 400dp width as the fields, so the checkbox lines up with their left edge.
        Row(
            modifier = Modifier.width(400.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = rememberMe,
                onCheckedChange = { rememberMe = it },
                enabled = !isLoading
            )
            Text(label("login.remember.me"))
        }

        CommonButton(
            text = label("common.next"),
            onClick = { submit() },
            enabled = canSubmit,
            isLoading = isLoading,
            style = ButtonStyle.Primary,
            modifier = Modifier
                .padding(top = 16.dp)
                .width(200.dp)
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Cancel stays usable with empty fields; only a request in flight disables it. The 8dp
        // spacer plus the 16dp top padding gives a 24dp gap between the buttons.
        CommonButton(
            text = label("common.cancel"),
            onClick = onCancelClick,
            enabled = !isLoading,
            style = ButtonStyle.Secondary,
            modifier = Modifier
                .padding(top = 16.dp)
                .width(200.dp)
        )
    }
}
