/*
 * Starts LoginScreen from a SignInRig with no saved session. It checks that the screen settles on
 * the option choice without any server call, and that picking the email option brings up the email
 * field.
 */
package io.medrecord.desktop.ui.screens.login

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import io.medrecord.desktop.i18n.Labels
import io.medrecord.desktop.model.auth.LoginStep
import io.medrecord.desktop.viewmodel.SignInRig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class LoginScreenTest {
    @Test
    fun withoutASavedSessionTheScreenOffersEmailOrMicrosoft() = runComposeUiTest {
        val rig = SignInRig()
        setContent { LoginScreen(rig.loginFlow, rig.totpFlow, rig.login, rig.credentials, rig.totp) }

        // Up to ten seconds are allowed for the option labels to be composed before the step and
        // the empty call log are checked.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(Labels.static("login.option.microsoft")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(LoginStep.ChooseOption, rig.loginFlow.step.value)
        assertTrue(rig.calls.isEmpty())

        onNodeWithText(Labels.static("login.option.email")).performClick()
        onNodeWithText(Labels.static("login.email")).assertExists()
    }
}
