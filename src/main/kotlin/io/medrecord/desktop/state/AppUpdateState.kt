/*
 * Extension functions on AppState that set the restart-required flag and reset or set reminder
 * dismissal.
 */
package io.medrecord.desktop.state

fun AppState.markRestartRequired() {
    setIsRestartRequired(true)
    setRestartReminderDismissed(false)
}

fun AppState.clearRestartRequired() {
    setIsRestartRequired(false)
    setRestartReminderDismissed(false)
}

@Suppress("unused")
fun AppState.dismissRestartReminder() {
    setRestartReminderDismissed(true)
}
