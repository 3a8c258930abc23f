package io.medrecord.desktop.model.auth

/**
 * Class used to handle log in steps.
 */
sealed class LoginStep {
    /**
     * Each step is a singleton object, so steps compare by identity and carry no state between
     * screens.
     */
    object ChooseOption : LoginStep()
    object AutoLogin : LoginStep()
    object Credentials : LoginStep()
    object Totp : LoginStep()
    object MicrosoftAtBrowser : LoginStep() // Login through Microsoft in the browser.
}
